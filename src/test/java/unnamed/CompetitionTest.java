/*
 * Drives one phone session through a hard competition round and then a story, using Phone's key
 * presses and waits, so every step depends on the shared static game state the step before left
 * behind. The story flag is set directly, difficulty index 2 is chosen on screen 52, and ten
 * questions are answered while questionLine records which bank line each comes from.
 * toMenuFromResults checks each results screen and returns to screen 2. A second round is then
 * started and ended by forcing its clock down.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CompetitionTest {

	/** Line of the question bank that the question on screen comes from. */
	private static int questionLine() {
		// Pages are matched in order on their second element, and the index is turned into a
		// 1-based line: a match at index 91 gives 92, the bottom of the range checked later.
		for (int i = 0; i < game.questionPages.length; i++) {
			if (game.questionPages[i].elementAt(1).equals(GameManager.textLoader.showTitle)) {
				return i + 1;
			}
		}
		throw new AssertionError("not in the question bank: " + GameManager.textLoader.showTitle);
	}

	/**
	 * Expects to start on screen 3, and waits for screen 52 and then screen 91 so that no press
	 * lands on a screen that is still loading.
	 */
	private static void toIntroFromModes() {
		press(SELECT);
		waitForScreen(52);
		press(SELECT);
		waitForScreen(91);
	}

	/**
	 * Select is pressed only once QuizScreen.reached is set, and only then is screen 2 awaited.
	 */
	private static void toMenuFromResults(int right, int score, int rank) {
		waitForScreen(12);
		assertEquals(right, ScoreCalculator.correctTotal);
		assertEquals(score, ScoreCalculator.roundScore);
		assertEquals(rank, ScoreCalculator.rank);
		waitFor("the rank badge", () -> QuizScreen.reached);
		press(SELECT);
		waitForScreen(2);
	}

	@Test
	void hardRoundAsksTenQuestionsOfItsSliceRanksThemAndEndsWithTheClock() {
		startToMenu();
		// as a passed story leaves it; StoryTest plays the story that sets it
		GameManager.storyUnlocked = true;
		press(SELECT);
		waitForScreen(3);
		press(DOWN);
		press(SELECT);
		waitForScreen(52);
		// UP at the top keeps index 0, and three DOWN presses from 0 stop at 2, so the index does
		// not pass 2 here.
		press(UP);
		assertEquals(0, GameManager.difficultyIndex);
		press(DOWN, 3);
		assertEquals(2, GameManager.difficultyIndex);
		press(SOFT_RIGHT);
		waitForScreen(3);
		toIntroFromModes();
		assertEquals(15, QuizScreen.minute);
		while (!game.jsDone) {
			press(SELECT);
		}
		waitFor("the slide-in", () -> QuizScreen.isTimer);

		Set<Integer> asked = new HashSet<Integer>();
		asked.add(Integer.valueOf(questionLine()));
		// After the wrong answer, STAR leaves 2400 in money and clears judged, so the same
		// question can still be answered rightly.
		judge(false);
		press(STAR);
		assertEquals(2400, ScoreCalculator.money);
		assertFalse(QuizScreen.judged);
		answer(true);
		asked.add(Integer.valueOf(questionLine()));
		press(HASH);
		assertEquals(2050, ScoreCalculator.money);
		assertEquals(rightRow(), QuizScreen.selectedIndex);
		answer(true);
		// Runs for i = 2 to 9, eight more questions, which makes ten with the two recorded above.
		for (int i = 2; i < 10; i++) {
			asked.add(Integer.valueOf(questionLine()));
			answer(true);
		}
		toMenuFromResults(10, 2500, 3);
		// Repeated lines collapse in the set, so a size of 10 means ten different questions.
		assertEquals(10, asked.size(), "no question repeats");
		for (Integer line : asked) {
			assertTrue(line.intValue() >= 92 && line.intValue() <= 140, "hard questions are lines 92-140: " + line);
		}

		// a story after the hard round is scored on the story's own table
		press(SELECT);
		waitForScreen(3);
		press(UP);
		press(SELECT);
		waitForScreen(90);
		playStoryUntil(() -> game.screen == 12 || game.loading);
		// The story is scored as the story scores it: 40 right gives 2000 and rank 3, whatever
		// round came before.
		toMenuFromResults(40, 2000, 3);

		press(SELECT);
		waitForScreen(3);
		press(DOWN);
		toIntroFromModes();
		while (!game.jsDone) {
			press(SELECT);
		}
		// With 0 minutes and 1 second left, the clock runs out within about a second, and the
		// round ends on screen 52.
		QuizScreen.second = 1;
		QuizScreen.minute = 0;
		waitForScreen(52);
	}
}
