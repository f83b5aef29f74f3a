/*
 * Tests Board on hand-built positions and holds the helpers that other test classes reuse. The
 * helpers build a board from text rows, step it in 50 ms frames the way a view would, and collect
 * the event codes each frame raises. The tests cover falling blocks, swap rules, the life of a
 * chain, rows rising on a timer, the top-row death countdown and growth of the event queue.
 */
package com.solvino.jelix.engine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The engine on hand-built boards, played frame by frame as BoardView plays it. */
public class BoardTest {
	/** Rows of cells: ".." is empty, otherwise a colour digit and a hex pipe mask, e.g. "1f". */
	public static Board board(String... rows) {
		// The cell count of the first row sets the width and the number of rows sets the height.
		// Every row is expected to have as many cells as the first.
		String[] first = rows[0].split(" ");
		Board b = new Board(first.length, rows.length);
		for (int y = 0; y < rows.length; y++) {
			String[] cells = rows[y].split(" ");
			for (int x = 0; x < cells.length; x++) {
				// For "1f", charAt(0) - '0' gives colour 1 and the hex part "f" gives pipe mask
				// 15. The constructor takes the mask first and the colour second.
				b.setBlock(x, y, cells[x].equals("..") ? Util.createEmpty()
						: new Block(Integer.parseInt(cells[x].substring(1), 16), cells[x].charAt(0) - '0'));
			}
		}
		return b;
	}

	/** One frame: update, then read and reset the events and clear the dirty flags. */
	static List<Integer> frame(Board b, long ms, int cx, int cy) {
		b.update(ms, cx, cy);
		List<Integer> codes = new ArrayList<>();
		// Only the first getEventQueueLength entries of the array count, so the loop reads up to
		// that length rather than the array's length.
		for (int i = 0; i < b.getEventQueueLength(); i++) {
			codes.add(b.getEventQueue()[i].getCode());
		}
		// Events are read before the reset. Without the reset, the next frame would report these
		// codes again.
		b.resetEventQueue();
		for (Block[] column : b.getBlocks()) {
			for (Block block : column) {
				block.clearDirty();
			}
		}
		return codes;
	}

	/** Plays frames of 50 ms for the given time; returns every event code seen. */
	static List<Integer> play(Board b, long ms, int cx, int cy) {
		List<Integer> codes = new ArrayList<>();
		// Time is rounded up to whole 50 ms frames: 1000 ms runs 20 frames, and 30 ms still runs
		// one.
		for (long t = 0; t < ms; t += 50) {
			codes.addAll(frame(b, 50, cx, cy));
		}
		return codes;
	}

	static boolean empty(Board b, int x, int y) {
		return b.getBlock(x, y).isEmpty();
	}

	@Test
	public void blocksFallIntoGaps() {
		Board b = board(
				"1f ..",
				"2f ..",
				".. 3f",
				".. 4f");
		List<Integer> codes = frame(b, 50, 0, 0);
		// Both blocks in column 0 are over a gap and start to fall in the first frame. The blocks
		// in column 1 already rest on the bottom.
		assertEquals(2, codes.stream().filter(c -> c == Event.BLOCK_DROPPED).count());
		assertTrue(b.getBlock(0, 2).isMoving());
		play(b, 1000, 0, 0);
		assertTrue(empty(b, 0, 0) && empty(b, 0, 1));
		assertEquals(1, b.getBlock(0, 2).getColor());
		assertEquals(2, b.getBlock(0, 3).getColor());
		assertEquals(3, b.getBlock(1, 2).getColor());
	}

	@Test
	public void aBlockOffersItsPipesUntilOneIsUsed() {
		// Mask 0x5 sets bits 1 and 4, so pipes 1 and 4 are offered and pipe 2 is not.
		Block block = new Block(0x5, 1);
		assertTrue(block.isPipeAvailabe(1) && block.isPipeAvailabe(4));
		assertFalse(block.isPipeAvailabe(2));
		block.setPipeUnavailable(1);
		assertFalse(block.isPipeAvailabe(1));
	}

	@Test
	public void swapRules() {
		Board b = board(
				".. .. ..",
				"1f .. 2f",
				"3f 4f 5f");
		assertFalse("off the left edge", b.swapBlock(0, 2, Util.LEFT));
		assertFalse("off the bottom", b.swapBlock(0, 2, Util.DOWN));
		assertFalse("an empty block", b.swapBlock(1, 1, Util.RIGHT));
		assertFalse("upward into empty space", b.swapBlock(1, 2, Util.UP));
		// The block at (0, 0) has an empty cell below it, so it may not be swapped even sideways.
		assertFalse("resting on empty space", board("1f ..", ".. 2f").swapBlock(0, 0, Util.RIGHT));
		assertTrue("sideways onto empty space", b.swapBlock(0, 1, Util.RIGHT));
		assertEquals(1, b.getBlock(1, 1).getColor());
		assertTrue(empty(b, 0, 1));
		// The block at (1, 1) was swapped in just now and is still moving.
		assertFalse("onto a moving block", b.swapBlock(2, 1, Util.LEFT));
		assertTrue("up onto a block", b.swapBlock(2, 2, Util.UP));
		assertEquals(5, b.getBlock(2, 1).getColor());
		// 300 ms lets the swapped blocks settle before one is locked by hand.
		play(b, 300, 0, 0);
		b.getBlock(0, 2).setLocked();
		assertFalse("a locked block", b.swapBlock(0, 2, Util.RIGHT));
		assertFalse("onto a locked block", b.swapBlock(1, 2, Util.LEFT));
	}

	@Test
	public void aChainLocksFillsFromTheCursorThenDiesAndScores() {
		Board b = board(
				"3c .. .. ..",
				"1f 1f 2f 1f");
		// Two blocks are not a chain; the swap brings the third.
		assertFalse(play(b, 200, 0, 1).contains(Event.CHAIN_STARTED));
		assertTrue(b.swapBlock(2, 1, Util.RIGHT));
		List<Integer> codes = new ArrayList<>();
		// The loop has no bound: it runs until a chain starts and would not end if none did.
		while (!codes.contains(Event.CHAIN_STARTED)) {
			codes.addAll(frame(b, 50, 0, 1));
		}
		// After the swap the row reads 1f 1f 1f 2f. The three 1f blocks lock, and the 2f block at
		// (3, 1) stays out of the chain.
		assertEquals(3, codes.stream().filter(c -> c == Event.BLOCK_LOCKED).count());
		assertTrue(b.getBlock(2, 1).isLocked() && !b.getBlock(3, 1).isLocked());
		// The cursor is at (0, 1), so the fill begins in that block and reaches the others only
		// through their pipes.
		assertTrue(b.getBlock(0, 1).isFilling());
		assertFalse(b.getBlock(1, 1).isFilling());
		play(b, 1100, 0, 1);
		assertTrue("the fill spreads through the pipes", b.getBlock(1, 1).isFilling());
		assertFalse(b.getBlock(2, 1).isFilling());
		assertTrue(play(b, 6000, 0, 1).contains(Event.CHAIN_STOPPED));
		// A chain of three blocks scores 30 points.
		assertEquals(30, b.getGameStats().getScore());
		play(b, 500, 0, 1);
		// The gaps left by the chain are filled from above: the 3c block drops from (0, 0) into
		// (0, 1).
		assertTrue(empty(b, 1, 1) && empty(b, 2, 1) && empty(b, 0, 0));
		assertEquals("the block above falls into the gap", 3, b.getBlock(0, 1).getColor());
		assertEquals(2, b.getBlock(3, 1).getColor());
	}

	@Test
	public void aFillingChainTakesInBlocksThatJoin() {
		Board b = board(
				".. .. .. .. .. .. .. ..",
				"1f 1f 1f 1f 1f 1f 2f 1f");
		List<Integer> codes = play(b, 500, 0, 1);
		assertTrue(codes.contains(Event.CHAIN_STARTED));
		// Six 1f blocks start the chain. Swapping the 2f block at (6, 1) to the right brings a
		// seventh 1f into the chain while it is still filling.
		assertTrue(b.swapBlock(6, 1, Util.RIGHT));
		codes = play(b, 20000, 0, 1);
		assertTrue(b.getBlock(7, 1).getColor() == 2 && !empty(b, 7, 1));
		assertTrue(codes.contains(Event.CHAIN_GREW));
		for (int x = 0; x < 7; x++) {
			assertTrue(empty(b, x, 1));
		}
		assertEquals("7 blocks score 70 + 40 + 10", 120, b.getGameStats().getScore());
	}

	@Test
	public void rowsRiseOnATimerThatStartsWithTheFirstPoints() {
		Board b = board(
				".. ..",
				".. ..",
				".. ..",
				".. ..",
				"1f 2f");
		// While the score is 0, no row rises even after 30 s.
		assertFalse(play(b, 30000, 0, 0).contains(Event.NEW_ROW_ADDED));
		// A row added with true gives 50 points, and that first score starts the rise timer.
		b.addNewRow(true);
		assertEquals(List.of(Event.NEW_ROW_ADDED), frame(b, 50, 0, 0));
		assertEquals(50, b.getGameStats().getScore());
		assertEquals(1, b.getBlock(0, 3).getColor());
		// At a score of 50 the rise period is 15000 ms, so a row rises between 14800 ms and 15100
		// ms after the first one.
		assertFalse(play(b, 14800, 0, 0).contains(Event.NEW_ROW_ADDED));
		assertTrue(play(b, 300, 0, 0).contains(Event.NEW_ROW_ADDED));
		assertEquals(1, b.getBlock(0, 2).getColor());
		assertEquals("a timed row gives no points", 50, b.getGameStats().getScore());
		// The rise period shortens as the score reaches each threshold: 15000 ms below 2000
		// points, 10000 ms at 2000, 5000 ms at 5000 and 2000 ms at 20000.
		assertEquals(15000, Util.getRiseSpeed(1999));
		assertEquals(10000, Util.getRiseSpeed(2000));
		assertEquals(5000, Util.getRiseSpeed(5000));
		assertEquals(2000, Util.getRiseSpeed(20000));
	}

	@Test
	public void aBlockInTheTopRowEndsTheGameWhenTheCountdownRunsOut() {
		Board b = board(
				"1f ..",
				"2f ..");
		play(b, 14900, 0, 0);
		// After 14.9 s with a block in the top row, the countdown reads 15000 ms and has not run
		// out yet.
		assertEquals(15000, b.getGameStats().getDeathTimeMsecs());
		assertFalse(b.getGameStats().isGameOver());
		play(b, 200, 0, 0);
		assertTrue(b.getGameStats().isGameOver());

		Board rich = board(
				"1f ..",
				"2f ..");
		// Raising the score to 50000 through the event's x value makes the game end within 10 s
		// instead of 15 s.
		rich.addEvent(Event.NEW_ROW_ADDED, 50000, 0, null);
		play(rich, 10000, 0, 0);
		assertTrue("the countdown shortens with the score", rich.getGameStats().isGameOver());
	}

	@Test
	public void theEventQueueGrowsPast64() {
		Board b = board(".. ..");
		// Seventy events exceed 64; the queue must keep all of them in the order they were added.
		for (int i = 0; i < 70; i++) {
			b.addEvent(Event.BLOCK_SWAPPED, i, 0, null);
		}
		assertEquals(70, b.getEventQueueLength());
		for (int i = 0; i < 70; i++) {
			assertEquals(i, b.getEventQueue()[i].getX());
		}
	}
}
