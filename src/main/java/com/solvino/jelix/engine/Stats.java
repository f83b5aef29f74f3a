/*
 * Tracks one game's score, elapsed time, a danger timer and achievement bits. updateTimers is
 * called each frame with the elapsed milliseconds: it counts frames per second and, while the
 * board reports it is about to die with no active fill, adds to the time at the top until that
 * reaches the death limit and ends the game. processEvent adds points from events, and compareTo
 * ranks by score, then by shorter time.
 */
package com.solvino.jelix.engine;

import java.io.Serializable;

public class Stats implements Serializable, Comparable<Stats> {
	private static final long serialVersionUID = 1L;

	private static final int POINTS_PER_BLOCK = 10;

	private boolean gameOver;

	private long score=0;
	private long totalTimeMsecs=0;
	private long deathTimeMsecs=0;
	private long timeAtTopMsecs = 0;

	private long achievements;
	private long allTimeAchievements;

	private transient long fpsElapsed=0;
	private transient int frames=0;
	private transient int fps=0;

	/**
	 * CTOR
	 */
	public Stats()
	{
		gameOver=false;
		totalTimeMsecs = 0;
		deathTimeMsecs = Util.getDeathTimeMsecs(0);
		timeAtTopMsecs = 0;
		score = 0;
		achievements = 0;
		allTimeAchievements = 0;
	}

	public int getFPS() {
		return fps;
	}

	public long getScore() {
		return score;
	}

	public long getTotalTimeMsecs() {
		return totalTimeMsecs;
	}

	public long getDeathTimeMsecs() {
		return deathTimeMsecs;
	}

	public long getTimeAtTopMsecs() {
		return timeAtTopMsecs;
	}

	public boolean isGameOver() {
		return gameOver;
	}

	public void updateTimers(Board board, long delta)
	{
		// Keep FPS
		if (fpsElapsed == 0) frames = 0;
		totalTimeMsecs += delta;
		fpsElapsed += delta;
		frames++;
		if (fpsElapsed > 1000)
		{
			fpsElapsed = 0;
			fps = frames;
		}

		// Keep death timers
		boolean isAboutToDie = board.isAboutToDie();

		// Determine death time
		if (isAboutToDie && timeAtTopMsecs==0)
		{
			// The limit is recomputed from the current score only while the top timer is still
			// zero, then held, so points scored during the danger period do not change it.
			deathTimeMsecs = Util.getDeathTimeMsecs(score);	// For first time, the death time is fixed
		}

		if (!isAboutToDie)
		{
			timeAtTopMsecs = 0;
		}
		else if (!board.hasActiveFill())
		{
			timeAtTopMsecs += delta;
		}

		// If we have not been at the top long enough to make a difference... let's die!
		if (timeAtTopMsecs >= deathTimeMsecs)
		{
			gameOver = true;
		}
	}

	public void setAchievement (int achievementNumber) {
		// achievements covers this game only, while allTimeAchievements also keeps bits merged in
		// from earlier games through addAllTimeAchievements.
		achievements |= 1 << achievementNumber;
		allTimeAchievements |= 1 << achievementNumber;
	}

	public boolean checkAchievement (int achievementNumber) {
		return (achievements & (1 << achievementNumber)) != 0;
	}

	public boolean checkAllTimeAchievement (int achievementNumber) {
		return (allTimeAchievements & (1 << achievementNumber)) != 0;
	}

	public long getAllTimeAchievements() {
		return allTimeAchievements;
	}

	public void addAllTimeAchievements(long val) {
		allTimeAchievements |= val;
	}

	/**
	 * Update the amount of points if required
	 * @param event has the data on how much score we have
	 */
	public void processEvent(Board board, Event event)
	{
		switch (event.getCode())
		{
		case Event.NEW_ROW_ADDED:
			score += event.getX();
			break;

		case Event.CHAIN_STOPPED:
			int len = event.getX();

			// Points come from a series that drops by 3 each step, e.g. a length of 7 scores 70 +
			// 40 + 10 = 120.
			for (; len > 0; len-=3)
			{
				score += len*POINTS_PER_BLOCK;
			}
			break;

		case Event.ACHIEVEMENT:
			int howMany=0;
			for (int i=0; i < Achievements.NUM_ACHIEVEMENTS; i++)
			{
				if (checkAchievement(i))
				{
					howMany++;
				}
			}
			score += calcPointsForAchievement(howMany);
			break;
		}
	}

	/**
	 * Compare on score first and then on time second
	 */
	@Override
	public int compareTo(Stats other)
	{
		// Equal scores rank the shorter total time higher, so 500 points in 60000 ms compares
		// above 500 points in 90000 ms.
		if (score < other.score) return -1;
		else if (score > other.score) return 1;
		else if (totalTimeMsecs > other.totalTimeMsecs) return -1;
		else if (totalTimeMsecs < other.totalTimeMsecs) return 1;
		else return 0;
	}

	/**
	 * Returns a Fibonacci number times 1000, indexed by the count of achievements held: counts 0,
	 * 1, 2, 3, 4 give 0, 1000, 1000, 2000, 3000.
	 */
	private static int calcPointsForAchievement(int achievementCount)
	{
		int last = 0;
		int current = 1;

		for (int i=0; i < achievementCount; i++)
		{
			int tmp=last+current;
			last = current;
			current = tmp;
		}

		return last*1000;
	}
}
