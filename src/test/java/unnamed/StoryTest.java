/*
 * Plays one whole story in one session, from a continue with no save through to the results. On
 * the way it checks the locked-mode messages, moving the highlight, buying a hint with #, retrying
 * with *, a time-out, a purchase refused for lack of money, picture cards, saving, and the modes
 * that finishing the story opens. Every check reads static game state in play order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import org.junit.jupiter.api.Test;

class StoryTest {

	/**
	 * Waits for the message to close before returning, so the caller's next press reaches the
	 * screen and not the message.
	 */
	private static void expectMessage(String text) {
		waitFor("a message", () -> GameManager.showingMessage);
		assertEquals(text, GameManager.messageText);
		press(SELECT);
		waitFor("the message to close", () -> !GameManager.showingMessage);
	}

	@Test
	void storyRunsFromContinueWithoutSaveToResultsAndOpensTheOtherModes() throws Exception {
		startToMenu();
		press(DOWN);
		press(SELECT);
		waitForScreen(3);
		press(DOWN);
		press(SELECT);
		expectMessage(" 完成故事模式，方可开启");
		press(DOWN);
		press(SELECT);
		expectMessage("亚运画廊模式未开启");
		press(UP, 2);
		press(SELECT);
		waitForScreen(90);
		CommandMessage page = GameManager.textLoader;
		// With no saved record, Continue behaves like a new story and starts at page 1, just past
		// its background line.
		assertEquals(1, page(), "with no save a new story starts past its background line");
		assertEquals(1, page.backgroundNum);
		assertEquals("海绵宝宝", page.speaker);
		assertEquals(3000, ScoreCalculator.money);

		toNextQuestion();
		assertEquals("亚运会每几年举办一次？", page.showTitle);
		assertEquals("C", page.showAnswer);
		assertTrue(QuizScreen.isTimer, "the slide-in starts the clock");
		// Three DOWN presses from row 0 stop at row 2, so the options have three rows.
		press(DOWN, 3);
		assertEquals(2, QuizScreen.selectedIndex);
		press(UP);
		assertEquals(1, QuizScreen.selectedIndex);
		int questionPage = page();
		answer(true);
		assertEquals(1, ScoreCalculator.correctTotal);
		assertEquals(3050, ScoreCalculator.money);
		assertEquals(questionPage + 1, page());

		// a question that follows a question has its clock running too
		waitFor("the clock", () -> QuizScreen.second < 59);

		// Money goes from 3050 to 2650, a 400 drop, and the right row is highlighted.
		press(HASH);
		assertEquals(2650, ScoreCalculator.money);
		assertEquals(rightRow(), QuizScreen.selectedIndex);
		answer(true);

		judge(false);
		press(STAR);
		assertEquals(2100, ScoreCalculator.money);
		assertFalse(QuizScreen.judged);
		assertTrue(QuizScreen.isTimer);
		answer(true);
		assertEquals(3, ScoreCalculator.correctTotal);

		// the clock runs out with the right row highlighted: the question stays wrong
		highlight(rightRow());
		// Setting the clock to its last second makes it run out. A time-out counts as wrong even
		// with the right row highlighted, so correctTotal stays 3.
		QuizScreen.second = 1;
		waitFor("the time-out", () -> QuizScreen.timeOver && QuizScreen.showResult);
		int timedOutPage = page();
		press(SELECT);
		waitFor("the next page", () -> page() > timedOutPage);
		assertEquals(3, ScoreCalculator.correctTotal);

		// on to the fifth question, past picture card 1 and the notices that open the gallery
		ScoreCalculator.money = 100;
		toNextQuestion();
		assertTrue(game.galleryUnlocked);
		assertEquals(1, game.galleryLimit);
		press(HASH);
		expectMessage("金钱不足");
		answer(false);
		assertEquals(100, ScoreCalculator.money);

		playStoryUntil(() -> page.type == 2);
		assertEquals(2, page.pictureNum);
		playStoryUntil(() -> page.type == 2 && page.backgroundNum == 5);
		assertEquals(page(), savedPage(), "a picture card after background 5 is saved");

		playStoryUntil(() -> game.screen == 12 || game.loading);
		waitForScreen(12);
		// 38 of 40: the two misses are the time-out and the wrong answer given with 100 money.
		assertEquals(40, ScoreCalculator.questionCount);
		assertEquals(38, ScoreCalculator.correctTotal);
		assertEquals(3, ScoreCalculator.rank);
		assertTrue(GameManager.storyUnlocked);
		assertEquals(10, game.galleryLimit);
		waitFor("the rank badge", () -> QuizScreen.reached);
		press(SELECT);
		waitForScreen(2);

		// Finishing the story unlocks the modes, so screen 52 and the gallery's screen 6 now open
		// instead of showing the locked messages.
		press(UP, 2);
		press(SELECT);
		waitForScreen(3);
		press(DOWN);
		press(SELECT);
		waitForScreen(52);
		press(SOFT_RIGHT);
		waitForScreen(3);
		press(DOWN);
		press(SELECT);
		waitForScreen(6);
	}
}
