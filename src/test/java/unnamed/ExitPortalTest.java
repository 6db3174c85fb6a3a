package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import org.junit.jupiter.api.Test;

import Game.Mid;

class ExitPortalTest {

	@Test
	void yesThenConfirmOpensThePortalAndEnds() {
		startToMenu();
		press(DOWN, 6);
		press(SELECT);
		waitForScreen(98);
		press(SOFT_LEFT);
		waitForScreen(97);
		press(SOFT_LEFT);
		waitForExit();
		assertEquals(1, phoneMessages.size(), phoneMessages.toString());
		assertTrue(phoneMessages.get(0).endsWith(Mid.portalUrl));
	}
}
