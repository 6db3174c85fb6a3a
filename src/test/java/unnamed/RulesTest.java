/*
 * Checks, with no emulator, the score bands, command parsing and bundled data. ScoreCalculator
 * publishes its results in static fields, so each assertion reads whatever the most recent
 * constructor call set.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Rules and data the jobs rest on, without a phone. */
class RulesTest {

	/**
	 * Copies splitPipes' array into a Vector, the form parseCommand takes.
	 */
	private static Vector<String> fields(String line) {
		Vector<String> v = new Vector<String>();
		String[] parts = CommandMessage.splitPipes(line);
		for (int i = 0; i < parts.length; i++) {
			v.addElement(parts[i]);
		}
		return v;
	}

	@Test
	void scoreAndRankFollowTheBandsOfEachDifficulty() {
		// { difficulty, right answers, round score, rank }
		int[][] cases = { { 0, 0, 0, 0 }, { 0, 13, 300, 0 }, { 0, 14, 500, 1 }, { 0, 23, 1000, 2 }, { 0, 40, 2000, 3 },
				{ 0, 41, 0, 0 }, { 1, 3, 0, 0 }, { 1, 4, 300, 1 }, { 2, 8, 1000, 2 }, { 3, 9, 2500, 3 },
				{ 3, 10, 2500, 3 } };
		// Base score is 50 per right answer. With difficulty 0, 13 right gives a base of 650 but a
		// round score of 300 and rank 0, while 14 right gives 500 and rank 1. 41 right falls
		// outside every band and gives 0.
		for (int[] c : cases) {
			new ScoreCalculator(10, c[1], c[0]);
			String name = "difficulty " + c[0] + ", " + c[1] + " right";
			assertEquals(c[1] * 50, ScoreCalculator.baseScore, name);
			assertEquals(c[2], ScoreCalculator.roundScore, name);
			assertEquals(c[3], ScoreCalculator.rank, name);
		}
		// clamp bounds values to 0..9999.
		assertEquals(9999, ScoreCalculator.clamp(12000));
		assertEquals(0, ScoreCalculator.clamp(-5));
	}

	@Test
	void commandsAreSplitOnPipesAndParsedByTheirFirstField() {
		// Empty fields between pipes are kept, so this line gives 4 parts, and the empty string
		// gives one empty part, not none.
		assertEquals(4, CommandMessage.splitPipes("*|提示||文字").length);
		assertEquals(1, CommandMessage.splitPipes("").length);
		CommandMessage m = new CommandMessage();
		m.parseCommand(fields("*|提示||文字"));
		assertEquals(0, m.type);
		assertEquals(-1, m.animation, "an empty animation draws no character");
		assertEquals("文字", m.noticeMsg);
		// The first field chooses the type: * gives 0, + gives 2 with a picture number, and -
		// gives 3 with a background number.
		m.parseCommand(fields("+|3|跳水|说明"));
		assertEquals(2, m.type);
		assertEquals(3, m.pictureNum);
		m.parseCommand(fields("-|5"));
		assertEquals(3, m.type);
		assertEquals(5, m.backgroundNum);
		// An unknown letter maps to row 0, the same as A.
		assertEquals(1, CommandMessage.choiceIndex("B"));
		assertEquals(0, CommandMessage.choiceIndex("x"));
	}

	@Test
	void textDataReadsAsTheGameExpectsIt() {
		String[] help = CommandMessage.readLines("/Image/help.txt");
		assertEquals(2, help.length);
		assertTrue(help[0].startsWith("【帮助】"));
		String[] questions = CommandMessage.readLines("/Image/wenti.txt");
		assertTrue(questions.length >= 140);
		// Every question line must have six fields: its own line number first and a single letter
		// from A, B or C third.
		for (int i = 0; i < questions.length; i++) {
			String[] q = CommandMessage.splitPipes(questions[i]);
			assertEquals(6, q.length, questions[i]);
			assertEquals(String.valueOf(i + 1), q[0], "a question's id is its line number");
			assertTrue("ABC".indexOf(q[2]) >= 0 && q[2].length() == 1, questions[i]);
		}
		String[] story = CommandMessage.readLines("/Image/juqing.txt");
		assertTrue(story[0].startsWith("-|"), "the story sets a background first");
		int asked = 0;
		for (int i = 0; i < story.length; i++) {
			// A line starting with #| counts as a question, and the story must hold 40 of them,
			// the count the story results check.
			if (story[i].startsWith("#|")) {
				asked++;
			}
		}
		assertEquals(40, asked);
		assertEquals(10, CommandMessage.readLines("/Image/hualang.txt").length);
	}

	@Test
	void spriteFilesLoadWholeWithFourAnimations() {
		String[] names = { "hmbb", "pdx", "zyg" };
		for (int i = 0; i < names.length; i++) {
			SpriteData sprite = SpriteData.load("/Animation/" + names[i] + ".anim");
			assertEquals(4, sprite.groups.length, names[i]);
			assertEquals(1, sprite.seqs.length, names[i]);
		}
	}
}
