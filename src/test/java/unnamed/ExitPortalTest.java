/*
 * A touch on the splash at (10, 305) turns sound on; the test then goes from the menu's seventh
 * row through screens 98 and 97 using the left soft key, until the MIDlet ends after asking once
 * for the portal.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Phone.*;

import org.junit.jupiter.api.Test;

import Game.Mid;

class ExitPortalTest {

	@Test
	void soundChosenByTouchThenYesAndConfirmOpenThePortalAndEnd() {
		startToSplash();
		Mid.instance.splashCanvas.pointerPressed(10, 305);
		waitFor("the intro prompt", () -> game.anyKeyReady);
		assertTrue(GameManager.soundOn, "the left touch area turns the game's sound on");
		press(SELECT);
		waitForScreen(2);
		press(DOWN, 6);
		press(SELECT);
		waitForScreen(98);
		press(SOFT_LEFT);
		waitForScreen(97);
		press(SOFT_LEFT);
		waitForExitThroughPortal();
	}
}
