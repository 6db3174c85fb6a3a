/*
 * Plays one story until the first gallery picture opens; the three ordered tests then go on in
 * that same run. Each test ends where the next one starts: the first on the story page, the second
 * and third on screen 2. The pause and exit-confirm flags are private, so they are read by
 * reflection through Phone.field.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import Game.Mid;

/** One MIDlet run: a story until the gallery opens, then pause, settings and the gallery. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameScreensTest {

	@BeforeAll
	static void playUntilTheGalleryOpens() {
		startToMenu();
		press(SELECT);
		waitForScreen(3);
		press(SELECT);
		waitForScreen(90);
		// A galleryLimit of 1 is what the gallery test relies on: picture 1 shows as open and
		// picture 2 as locked.
		playStoryUntil(() -> game.galleryLimit == 1);
	}

	private static boolean paused() {
		return ((Boolean) field(game, "paused")).booleanValue();
	}

	@Test
	@Order(1)
	void pauseHoldsTheStoryUntilResumed() {
		// Select does not move the page while the game is paused, whether the pause came from the
		// right soft key or from the platform's pauseApp. After resuming, one select moves exactly
		// one page.
		int page = page();
		press(SOFT_RIGHT);
		assertTrue(paused());
		press(SELECT);
		assertEquals(page, page());
		press(SOFT_RIGHT);
		assertFalse(paused());
		Mid.instance.pauseApp();
		assertTrue(paused());
		press(SOFT_RIGHT);
		assertFalse(paused());
		press(SELECT);
		assertEquals(page + 1, page());
	}

	@Test
	@Order(2)
	void settingsReturnToGameToggleSoundOpenHelpAndGoToMenu() {
		int page = page();
		press(SOFT_LEFT);
		waitForScreen(11);
		press(SELECT);
		waitForScreen(90);
		assertEquals(page, page());
		press(SOFT_LEFT);
		waitForScreen(11);
		// Sound starts off from startToMenu, so the first select on this row turns it on and the
		// second turns it off.
		press(DOWN);
		press(SELECT);
		assertTrue(GameManager.soundOn);
		press(SELECT);
		assertFalse(GameManager.soundOn);
		press(DOWN);
		press(SELECT);
		waitForScreen(8);
		press(SOFT_RIGHT);
		waitForScreen(11);
		press(DOWN);
		press(SELECT);
		// The right soft key clears exitConfirm and the game stays on screen 11.
		assertTrue((Boolean) field(game, "exitConfirm"));
		press(SOFT_RIGHT);
		assertFalse((Boolean) field(game, "exitConfirm"));
		assertEquals(11, game.screen);
		press(SELECT);
		press(SOFT_LEFT);
		waitForScreen(2);
	}

	@Test
	@Order(3)
	void galleryShowsOpenedPicturesAndLocksTheRest() {
		press(SELECT);
		waitForScreen(3);
		press(DOWN, 2);
		press(SELECT);
		waitForScreen(6);
		// pixel drops the alpha byte, so the value is plain RGB.
		assertEquals(0xe57373, pixel(100, 60), "picture 1 is open");
		press(RIGHT);
		assertEquals(2, GameManager.textLoader.pictureNum);
		assertEquals(0x8d6e63, pixel(100, 60), "picture 2 is not open yet");
		// Ten RIGHT presses from picture 2 stop at 10, so the picture index stops at 10; one LEFT
		// then gives 9.
		press(RIGHT, 10);
		assertEquals(10, GameManager.textLoader.pictureNum);
		press(LEFT);
		assertEquals(9, GameManager.textLoader.pictureNum);
		press(SOFT_RIGHT);
		waitForScreen(2);
	}
}
