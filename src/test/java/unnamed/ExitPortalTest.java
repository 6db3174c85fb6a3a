package unnamed;

import static unnamed.Phone.*;

import org.junit.jupiter.api.Test;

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
		waitForExitThroughPortal();
	}
}
