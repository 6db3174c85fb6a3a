package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ContinueTest {

	/**
	 * Run in a JVM of its own: plays the story into its second background, past eight right
	 * answers, then ends that phone session.
	 */
	public static void main(String[] args) throws Exception {
		// Records go to files under user.home, so the second session can read what this one saved.
		startToMenu("--rms", "file");
		press(SELECT);
		waitForScreen(3);
		press(SELECT);
		waitForScreen(90);
		playStoryUntil(() -> GameManager.textLoader.backgroundNum == 2 && GameManager.textLoader.type == 0);
		// Gives the save time to land before the record is read.
		sleep(500);
		System.out.println("saved page " + savedPage());
		// The exit code carries the result to the parent test: 0 only if the saved page is the
		// page on screen.
		System.exit(savedPage() == page() ? 0 : 1);
	}

	private static void toStoryFromMenu() {
		press(SELECT);
		waitForScreen(3);
		press(SELECT);
		waitForScreen(90);
	}

	@Test
	void continueResumesTheSavedStoryInANewSession() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		String java = System.getProperty("java.home") + "/bin/java";
		// A child JVM with the same class path and the temporary home, so its records land where
		// this JVM will look.
		Process first = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				ContinueTest.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File(home, "first-session.log")).start();
		assertEquals(0, first.waitFor(), "the first session saved its page");

		// Must be set before the phone starts, so both sessions share one record store.
		System.setProperty("user.home", home.getPath());
		startToMenu("--rms", "file");
		press(DOWN);
		toStoryFromMenu();
		int resumed = page();
		assertEquals(savedPage(), resumed);
		assertEquals(2, GameManager.textLoader.backgroundNum);
		assertEquals(8, ScoreCalculator.correctTotal);
		// 3000 to start + 8 right × 50 = 3400.
		assertEquals(3400, ScoreCalculator.money);

		// back to the menu, then continue again but turn back at the mode select and start anew
		press(SOFT_LEFT);
		waitForScreen(11);
		press(DOWN, 3);
		press(SELECT);
		press(SOFT_LEFT);
		waitForScreen(2);
		press(SELECT);
		waitForScreen(3);
		press(SOFT_RIGHT);
		waitForScreen(2);
		press(UP);
		toStoryFromMenu();
		assertEquals(1, page(), "a new story opens at its first page");
		assertEquals(0, ScoreCalculator.correctTotal);
	}
}
