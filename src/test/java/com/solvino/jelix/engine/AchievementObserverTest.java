/*
 * Checks that the engine awards achievements as play reaches certain states. Boards built with
 * BoardTest's helpers are driven frame by frame, and the results are read two ways: from the
 * achievement flags in Stats and from the ACHIEVEMENT codes in the returned event lists. Some
 * tests also check the score bonus that an award brings.
 */
package com.solvino.jelix.engine;

import static com.solvino.jelix.engine.BoardTest.board;
import static com.solvino.jelix.engine.BoardTest.frame;
import static com.solvino.jelix.engine.BoardTest.play;
import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

public class AchievementObserverTest {
	/**
	 * Each award is expected to raise one ACHIEVEMENT event, so this count equals the number of
	 * achievements won during the frames collected.
	 */
	static long awards(List<Integer> codes) {
		return codes.stream().filter(c -> c == Event.ACHIEVEMENT).count();
	}

	@Test
	public void aLongChainFromWallToWall() {
		// Sixteen blocks joined by their upper corners fill one after the other for over 30 s.
		String row = "13";
		for (int i = 1; i < 16; i++) {
			row += " 13";
		}
		// The row string holds sixteen "13" cells, one before the loop and fifteen added by it.
		// Replacing each cell with ".." gives an empty first row of the same width, so no block
		// sits in the top row.
		Board b = board(row.replace("13", ".."), row);
		Stats stats = b.getGameStats();
		List<Integer> codes = play(b, 29000, 0, 1);
		// This check runs after 29 s, so KEEP_ON_RUNNING must need a chain that has lasted longer
		// than that.
		assertFalse(stats.checkAchievement(Achievements.KEEP_ON_RUNNING));
		codes.addAll(play(b, 4000, 0, 1));
		assertTrue(codes.contains(Event.CHAIN_STOPPED));
		assertTrue(stats.checkAchievement(Achievements.KEEP_ON_RUNNING));
		assertTrue(stats.checkAchievement(Achievements.KING_COBRA));
		assertTrue(stats.checkAchievement(Achievements.COAST_TO_COAST));
		assertTrue(stats.checkAchievement(Achievements.ALL_GONE));
		assertFalse(stats.checkAchievement(Achievements.CODE_RED));
		// The four awards are the four achievements asserted true above, each raised once across
		// both play calls.
		assertEquals(4, awards(codes));
	}

	@Test
	public void fourChainsFillingAtOnce() {
		Board b = board(
				".. .. ..",
				"03 03 03",
				"13 13 13",
				"23 23 23",
				"33 33 33");
		// All four rows of blocks complete in the same single 50 ms frame, with the cursor at (0,
		// 0).
		assertEquals(1, awards(frame(b, 50, 0, 0)));
		assertTrue(b.getGameStats().checkAchievement(Achievements.MULTITASKER));
	}

	@Test
	public void aTreasureMapLeavingOnlyRedBlocks() {
		// Four blocks whose single pipes meet at one point, and a red block apart.
		Board b = board(
				".. .. ..",
				"28 24 ..",
				"21 22 5f");
		play(b, 5000, 0, 1);
		Stats stats = b.getGameStats();
		assertTrue(stats.checkAchievement(Achievements.TREASURE_MAP));
		assertTrue(stats.checkAchievement(Achievements.CODE_RED));
		assertFalse(stats.checkAchievement(Achievements.ALL_GONE));
	}

	@Test
	public void recoveringWithinASecondOfDeath() {
		Board b = board(
				"2f .. ..",
				"13 13 33",
				"4f 4f 13");
		play(b, 14200, 0, 1);
		assertFalse(b.getGameStats().checkAchievement(Achievements.NOT_DEAD_YET));
		// The swap completes a chain under the top block, which stops the countdown.
		assertTrue(b.swapBlock(2, 1, Util.DOWN));
		play(b, 400, 0, 1);
		assertFalse(b.getGameStats().isGameOver());
		assertTrue(b.getGameStats().checkAchievement(Achievements.NOT_DEAD_YET));
	}

	@Test
	public void longPlayAndHighScoreEachAwardedOnceWithBonus() {
		Board b = board(".. .. ..");
		Stats stats = b.getGameStats();
		// One frame of 30 min plus 1 ms (1,800,001 ms) crosses the play-time mark at once, and
		// IRON_MAN adds its 1000-point bonus to a score of 0.
		assertEquals(1, awards(frame(b, 30 * 60 * 1000 + 1, 0, 0)));
		assertTrue(stats.checkAchievement(Achievements.IRON_MAN));
		assertEquals(1000, stats.getScore());
		// Another second of play raises no second award for IRON_MAN.
		assertEquals(0, awards(play(b, 1000, 0, 0)));
		// The x argument of a NEW_ROW_ADDED event is counted as points: 1000 + 100000 = 101000,
		// and MONEY_BAGS then adds 1000 more, giving 102000.
		b.addEvent(Event.NEW_ROW_ADDED, 100000, 0, null);
		assertEquals(1, awards(frame(b, 50, 0, 0)));
		assertTrue(stats.checkAchievement(Achievements.MONEY_BAGS));
		assertEquals(102000, stats.getScore());
	}
}
