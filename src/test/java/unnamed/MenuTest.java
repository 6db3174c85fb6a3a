/*
 * One session, opened by the first test with sound on, is shared by four ordered tests, and each
 * test starts from the menu row the previous one left. menuIndex reads the private row by
 * reflection. soundIcon paints the screen and samples the icon's colour. hold keeps a key down for
 * 600 ms, not press's 150, so that the scroll has time to move.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One MIDlet run: start, the main menu, help and about, then more games, which ends it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {

	private static int menuIndex() {
		return ((Integer) field(game, "mainMenuIndex")).intValue();
	}

	/** Colour of the sound icon on the highlighted sound row. */
	private static int soundIcon() {
		// x is 200 plus the label's width plus 15; y is 100 + 3 × 30 + 15 = 205, the middle of row
		// 3 with rows 30 pixels tall.
		return pixel(200 + GameManager.font.stringWidth("声音开") + 15, 100 + 3 * 30 + 15);
	}

	private static void hold(int keyCode) {
		game.keyPressed(keyCode);
		sleep(600);
		game.keyReleased(keyCode);
		sleep(100);
	}

	@Test
	@Order(1)
	void startShowsSplashPromptAndIntroThenMenu() {
		startToIntro(true);
		assertEquals(14, game.screen);
		assertTrue(GameManager.soundOn);
		press(RIGHT);
		waitForScreen(2);
	}

	@Test
	@Order(2)
	void menuMovesWithinItsItemsAndTogglesSound() {
		press(UP);
		assertEquals(0, menuIndex());
		// Eight DOWN presses from row 0 stop at row 6, and three UP presses then reach row 3, the
		// sound row soundIcon samples.
		press(DOWN, 8);
		assertEquals(6, menuIndex());
		press(UP, 3);
		assertEquals(3, menuIndex());
		assertEquals(0x1b5e20, soundIcon());
		press(SELECT);
		assertFalse(GameManager.soundOn);
		assertEquals(0xb71c1c, soundIcon());
		press(SELECT);
		assertTrue(GameManager.soundOn);
		assertEquals(0x1b5e20, soundIcon());
	}

	@Test
	@Order(3)
	void helpAndAboutShowTheirTextScrollAndGoBack() {
		press(DOWN);
		press(SELECT);
		waitForScreen(8);
		assertEquals("【帮助】", GameManager.scrollLines[0]);
		sleep(1500);
		int top = GameManager.scrollY;
		hold(DOWN);
		assertTrue(GameManager.scrollY > top, "holding down scrolls the text down");
		top = GameManager.scrollY;
		hold(UP);
		assertTrue(GameManager.scrollY < top, "holding up scrolls it back");
		press(SOFT_RIGHT);
		waitForScreen(2);
		press(DOWN);
		press(SELECT);
		waitForScreen(9);
		assertEquals("【关于】", GameManager.scrollLines[0]);
		press(SOFT_RIGHT);
		waitForScreen(2);
	}

	@Test
	@Order(4)
	void moreGamesGoesBackOrOpensThePortalAndEnds() {
		// The help and about steps left the menu at row 5 (3 + 1 + 1), so three UP presses give
		// row 2.
		press(UP, 3);
		assertEquals(2, menuIndex());
		press(SELECT);
		waitForScreen(99);
		press(SOFT_RIGHT);
		waitForScreen(2);
		press(SELECT);
		waitForScreen(99);
		press(SOFT_LEFT);
		waitForExitThroughPortal();
	}
}
