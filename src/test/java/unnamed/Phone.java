package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import Game.Mid;

/**
 * Test helper: starts the real MIDlet in this JVM on MicroEmulator's headless phone and presses
 * its keys as the phone would.
 */
final class Phone {
	/**
	 * Key codes as the game reads them: arrows, select and soft keys negative, # and * their
	 * character codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int HASH = '#', STAR = '*';

	static GameManager game;
	/** What the phone was asked to show through MIDlet.platformRequest. */
	static final List<String> phoneMessages = new Vector<String>();

	/** Starts the MIDlet and waits for its splash. */
	static void startToSplash(String... extraArgs) {
		String[] args = new String[5 + extraArgs.length];
		System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
		// Extra options first, then the fixed ones; the MIDlet class name must come last.
		System.arraycopy(new String[] { "--usesystemclassloader", "--resizableDevice", "360", "360", "Game.Mid" }, 0,
				args, extraArgs.length, 5);
		// Each start adds another listener, and nothing here clears the list.
		Message.addListener((level, title, text, error) -> phoneMessages.add(text));
		Headless.main(args);
		// The splash canvas appears only after startup, so wait for it.
		waitFor("the splash", () -> Mid.instance != null && Mid.instance.splashCanvas != null);
		game = Mid.instance.gameManager;
	}

	/** Starts the MIDlet, answers the sound prompt and waits for the intro's "press any key". */
	static GameManager startToIntro(boolean sound, String... extraArgs) {
		startToSplash(extraArgs);
		// Left soft key answers sound on, right sound off.
		Mid.instance.splashCanvas.keyPressed(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("the intro prompt", () -> game.anyKeyReady);
		return game;
	}

	/** Starts the MIDlet with sound off and goes on to the main menu. */
	static GameManager startToMenu(String... extraArgs) {
		startToIntro(false, extraArgs);
		press(SELECT);
		waitForScreen(2);
		return game;
	}

	/** Story page the game is on. */
	static int page() {
		return ((Integer) field(game, "pageIndex")).intValue();
	}

	/** Presses select on story pages until the page is a question whose options are ready. */
	static void toNextQuestion() {
		// Type 1 is a question page.
		while (GameManager.textLoader.type != 1) {
			press(SELECT);
		}
		// Keys should reach the options only once showOptions has cleared.
		waitFor("the options", () -> !QuizScreen.showOptions);
	}

	static int rightRow() {
		return CommandMessage.choiceIndex(GameManager.textLoader.showAnswer);
	}

	static void highlight(int row) {
		// Two ups reach row 0 from any of the three rows, as the list stops at the top.
		press(UP, 2);
		press(DOWN, row);
	}

	/** Answers the question on screen with its right or a wrong row. */
	static void judge(boolean right) {
		// (right + 1) % 3 is always another of the three rows: right 2 gives 0.
		highlight(right ? rightRow() : (rightRow() + 1) % 3);
		press(SELECT);
		waitFor("the result", () -> QuizScreen.showResult);
		assertEquals(right, QuizScreen.isRight);
	}

	/** Answers the question on screen, then goes on. */
	static void answer(boolean right) {
		judge(right);
		// The second select leaves the result and goes on.
		press(SELECT);
	}

	/** Answers story questions rightly and pages on until the condition holds. */
	static void playStoryUntil(BooleanSupplier condition) {
		while (!condition.getAsBoolean()) {
			if (GameManager.textLoader.type == 1) {
				waitFor("the options", () -> !QuizScreen.showOptions);
				answer(true);
			} else {
				press(SELECT);
			}
		}
	}

	/** Story page held in the saved record store. */
	static int savedPage() throws Exception {
		// False: the store must already exist, or this throws.
		RecordStore store = RecordStore.openRecordStore("Spongebob", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// 18 bytes come before the page: three ints, a byte, an int and a byte.
		in.skip(4 + 4 + 4 + 1 + 4 + 1);
		int page = in.readInt();
		store.closeRecordStore();
		return page;
	}

	/** Waits until the MIDlet has ended and the phone has gone back to its own launcher. */
	static void waitForExit() {
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Mid.instance);
		sleep(500);
	}

	/** Waits until the MIDlet has ended after asking the phone, once, to open the portal. */
	static void waitForExitThroughPortal() {
		waitForExit();
		// Exactly one portal request, whatever else the run did.
		assertEquals(1, phoneMessages.size(), phoneMessages.toString());
		assertTrue(phoneMessages.get(0).endsWith(Mid.portalUrl));
	}

	static void press(int keyCode) {
		// The pauses let the game's own thread see both the press and the release.
		game.keyPressed(keyCode);
		sleep(150);
		game.keyReleased(keyCode);
		sleep(120);
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	static void waitForScreen(int screen) {
		// A screen counts as reached only after its loading is over.
		waitFor("screen " + screen, () -> game.screen == screen && !game.loading);
		sleep(150);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms, giving up after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a private field of the game. */
	static Object field(Object owner, String name) {
		try {
			// Only fields declared on the owner's own class are found, not inherited ones.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Paints the game into an offscreen image and returns the colour at (x, y). */
	static int pixel(int x, int y) {
		// 360 × 360 matches the device size the phone is started with.
		Image image = Image.createImage(360, 360);
		Graphics g = image.getGraphics();
		game.paint(g);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
