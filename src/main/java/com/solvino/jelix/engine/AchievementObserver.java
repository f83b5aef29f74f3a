package com.solvino.jelix.engine;

import java.io.Serializable;

/**
 * Observes the game board and interacts with the side effects to detect
 * when achievements are obtained, which will generate the necessary events.
 */
public class AchievementObserver implements Serializable {
	private static final long serialVersionUID = 1L;

	final Board board;
	final Stats stats;
	private boolean nearDeath = false;
	private int activeChains = 0;
	/**
	 * -1 means no fill is running; otherwise this holds the game time in ms when the count of
	 * filling chains last rose from zero.
	 */
	private long fillStartTime = -1;
	
	AchievementObserver(Board b) {
		board = b;
		stats = board.getGameStats();
	}
	
	public void update() {
		checkNotDeadYet();
		
		if (stats.getTotalTimeMsecs() > 30*Util.MINUTE) notifyAchievement(Achievements.IRON_MAN);
		if (stats.getScore() > 100000) notifyAchievement(Achievements.MONEY_BAGS);
		
		boolean chainFinished = false;
		// The array and length are read once, so ACHIEVEMENT events queued inside this loop are
		// not scanned in this pass. If addEvent grows the queue, the old array still holds the
		// same first len entries.
		Event[] events = board.getEventQueue();
		int len = board.getEventQueueLength();
		for (int i = 0; i < len; i++) {
			Event event = events[i];
			switch (event.getCode()) {
			case Event.CHAIN_STARTED:
				// A fill started
				activeChains++;
				break;
			case Event.CHAIN_STOPPED:
				// A fill finished
				activeChains--;
				chainFinished = true;
				
				// Do checks that are based on a chain finishing
				if (event.getX() >= 9) notifyAchievement(Achievements.KING_COBRA);
				Chain c = (Chain)event.getObject();
				checkCoastToCoast(c);
				checkTreasureMap(c);
				break;
			}
		}
		
		if (activeChains >= 4) notifyAchievement(Achievements.MULTITASKER);
		// The timer restarts only when the count of filling chains drops to zero. A fill starting
		// at 10000 ms that keeps at least one chain filling past 40000 ms earns KEEP_ON_RUNNING.
		if (activeChains > 0 && fillStartTime == -1) {
			fillStartTime = stats.getTotalTimeMsecs();
		} else if (activeChains == 0 && fillStartTime >= 0) {
			fillStartTime = -1;
		}
		if (fillStartTime >= 0) {
			// 30 seconds of constant filling
			if (stats.getTotalTimeMsecs() - fillStartTime > 30 * 1000) {
				notifyAchievement(Achievements.KEEP_ON_RUNNING);
			}
		}
		
		if (chainFinished) checkAllGone();
	}

	private void notifyAchievement(int achievement) {
		// Each achievement is recorded in stats once, so its event is queued only the first time.
		// That lets update() call this on every frame.
		if (!stats.checkAchievement(achievement)) {
			stats.setAchievement(achievement);
			board.addEvent(Event.ACHIEVEMENT, achievement, 0, null);
		}
	}
	
	private void checkNotDeadYet() {
		// A time at top of 0 means no death countdown is running, so the large default keeps the
		// player counted as far from death.
		long timeUntilDeath = 1000000;
		if (stats.getTimeAtTopMsecs() > 0) {
			timeUntilDeath = stats.getDeathTimeMsecs() - stats.getTimeAtTopMsecs();
		}

		if (timeUntilDeath <= 1000) {
			nearDeath = true;
		}
		
		// nearDeath is set on a frame within 1000 ms of death. The award comes on a later frame
		// once the gap is back above 1000 ms.
		if (nearDeath && timeUntilDeath > 1000) {
			notifyAchievement(Achievements.NOT_DEAD_YET);
		}

		if (timeUntilDeath > 1000) {
			nearDeath = false;
		}
	}
	
	private void checkAllGone() {
		// Dead and empty blocks are ignored. The scan returns at the first live block whose color
		// is not RED, so CODE_RED needs every live block to be red. A board with no live blocks
		// earns ALL_GONE.
		boolean allGone = true;
		int w = board.getWidth();
		int h = board.getHeight();
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				Block b = board.getBlock(i,  j);
				// Any remaining block that isn't red ends the check
				if (!b.isEmpty() && !b.isDead()) {
					allGone = false;
					if (b.getColor() != Util.RED) return;
				}
			}
		}
		if (allGone) {
			notifyAchievement(Achievements.ALL_GONE);
		} else {
			// Only red blocks are left, then that's code red
			notifyAchievement(Achievements.CODE_RED);
		}
	}

	private void checkCoastToCoast(Chain c) {
		Path p = c.getPath();
		// The bounds start past both ends so that any in-range x replaces them. An empty path
		// leaves minX at the width and earns nothing.
		int minX = board.getWidth();
		int maxX = 0;
		int pathLen = p.getLength();
		for (int i = 0; i < pathLen; i++) {
			int x = p.getX(i);
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
		}
		if (minX == 0 && maxX == board.getWidth() - 1) {
			notifyAchievement(Achievements.COAST_TO_COAST);
		}
	}
	
	private void checkTreasureMap(Chain c) {
		Path p = c.getPath();
		// Chains of four whose pipes don't overlap and together cover all four corners
		if (p.getLength() == 4) {
			Block b0 = board.getBlock(p.getX(0), p.getY(0));
			Block b1 = board.getBlock(p.getX(1), p.getY(1));
			Block b2 = board.getBlock(p.getX(2), p.getY(2));
			Block b3 = board.getBlock(p.getX(3), p.getY(3));
			// The four pipe bits are 1, 2, 4 and 8. OR equal to 15 means every bit is present, and
			// the pairwise ANDs being zero means no bit appears twice. Pipes 1,2,4,8 qualify,
			// while 3,2,4,8 fail because 3&2 is not zero.
			if ((b0.getPipes() | b1.getPipes() | b2.getPipes() | b3.getPipes()) == Util.ALL_CORNERS) {
				if ((b0.getPipes() & b1.getPipes()) == 0 && (b0.getPipes() & b2.getPipes()) == 0 && (b0.getPipes() & b3.getPipes()) == 0
						&& (b1.getPipes() & b2.getPipes()) == 0 && (b1.getPipes() & b3.getPipes()) == 0
						&& (b2.getPipes() & b3.getPipes()) == 0) {
					notifyAchievement(Achievements.TREASURE_MAP);
				}
			}
		}
	}
}
