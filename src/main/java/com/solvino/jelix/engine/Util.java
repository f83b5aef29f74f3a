/*
 * Shared constants and static helpers for the engine: colors, timing values, directions and corner
 * flags. The helpers create random blocks, clip values, pick rise and death timing from the score,
 * format times and close streams while ignoring errors.
 */
package com.solvino.jelix.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class Util {
	public static final boolean DEBUG = false;

	// Colors
	public static final int BLUE = 1;
	public static final int GREEN = 2;
	public static final int PURPLE = 3;
	public static final int ORANGE = 0;
	public static final int PINK = 4;
	public static final int RED = 5;

	public static final long DAY = 1000*60*60*24;
	public static final long MINUTE = 1000*60;
	public static final long DEMO_LENGTH = 60*DAY;
	public static final long DRAG_CHAIN_SPEED = 200;

	public static final int NUM_COLORS = 6;

	public static final long HALF_FILL_MSECS = 1000;

	public static final int MAX_FALL_MSECS = 150;			// Time to travel one block down
	public static final int MAX_SWAP_MSECS = 250;			// Time to complete a swap
	public static final int MAX_DEATH_FRAMES = 2;	// Number of frames each death frame sprite stays up

	public static final int UP = 3;
	public static final int DOWN = 4;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	/**
	 * Each corner is its own bit, so a pipe set is an OR of corners and is tested with AND;
	 * ALL_CORNERS is 1|2|4|8 = 15.
	 */
	public static final int UR_CORNER = 1;
	public static final int UL_CORNER = 2;
	public static final int LL_CORNER = 4;
	public static final int LR_CORNER = 8;

	public static final int ALL_CORNERS = UR_CORNER |
			UL_CORNER |
			LL_CORNER |
			LR_CORNER;
	public static final int NO_CORNERS = 0;

	public static final int NO_SWAP = 0;

	public static final Random random = new Random();

	/**
	 * Creates a random block
	 * @param illegalColors is a boolean array indicating which colors are unavailable
	 * @return Block
	 */
	public static Block createRandomBlock (boolean[] illegalColors)
	{
		// nextInt(15)+1 yields 1..15, so every random block has at least one pipe in some mix of
		// the four corners.
		int pipes = random.nextInt(ALL_CORNERS)+1;
		int color;
		// illegalColors needs NUM_COLORS entries with at least one left false, because the loop
		// keeps drawing until it hits an allowed color.
		do {
			color = random.nextInt(NUM_COLORS);
		} while (illegalColors[color]);

		return new Block(pipes,color);
	}

	public static Block createEmpty()
	{
		return new Block(0,0);
	}


	/**
	 * Restrict value to the bounds given
	 * @param min
	 * @param val
	 * @param max
	 * @return
	 */
	public static int clip (int min, int val, int max)
	{
		if (val < min) return min;			// Too small?
		if (val > max) return max;		// too large?

		return val;	// just right!
	}

	
	/*
	 * Rising blocks freaky stuff
	 */
	public static final long RISE_SPEED_STOPPED=-1;
	private static final long RISE_SPEED1_MSECS = 15000;
	private static final long RISE_SPEED2_MSECS = 10000;
	private static final long RISE_SPEED3_MSECS = 5000;
	private static final long RISE_SPEED4_MSECS = 2000;

	public static long getRiseSpeed(long curScore)
	{
		// A zero score returns -1, meaning rising is stopped; otherwise the interval shrinks as
		// the score grows, e.g. 3000 gives 10000 ms.
		if (curScore == 0)							return RISE_SPEED_STOPPED;
		else if (curScore < 2000)			return RISE_SPEED1_MSECS;
		else if (curScore < 5000)			return RISE_SPEED2_MSECS;
		else if (curScore < 20000) 		return RISE_SPEED3_MSECS;
		else return RISE_SPEED4_MSECS;
	}

	public static long getDeathTimeMsecs(long curScore)
	{
		// Higher scores allow less time at the top before game over: 60000 gives 10000 ms, and
		// 150000 or more gives 2000 ms.
		if (curScore >= 150000)			return 2000;
		else if (curScore >= 100000) 	return 5000;
		else if (curScore >= 50000)		return 10000;
		else return 15000;
	}

	public static void log(String tag, String string, Throwable e) {
	}

	/**
	 * Appends minutes:seconds with the seconds zero-padded, e.g. 125000 ms appends 2:05; minutes
	 * are never wrapped into hours.
	 */
	public static void appendTime(StringBuilder sb, long timeMSecs) {
		long sec = timeMSecs/1000;
		long min = sec/60;
		sec %= 60;

		sb.append(min).append(':');
		if (sec < 10) sb.append('0');
		sb.append(sec);
	}

	/**
	 * A null stream is ignored and close errors are swallowed, so callers can close in cleanup
	 * code without their own try.
	 */
	public static void close(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	public static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
