/*
 * From screen 98, the right soft key goes back to the menu; taking the left soft key there and
 * then the right soft key on 97 ends the MIDlet with no platform request recorded.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import org.junit.jupiter.api.Test;

class ExitTest {

	@Test
	void noReturnsToMenuAndYesThenQuitEndsWithoutPortal() {
		startToMenu();
		press(DOWN, 6);
		press(SELECT);
		waitForScreen(98);
		press(SOFT_RIGHT);
		waitForScreen(2);
		press(SELECT);
		waitForScreen(98);
		press(SOFT_LEFT);
		waitForScreen(97);
		press(SOFT_RIGHT);
		waitForExit();
		assertTrue(phoneMessages.isEmpty(), phoneMessages.toString());
	}
}
