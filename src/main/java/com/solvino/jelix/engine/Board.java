package com.solvino.jelix.engine;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Class covering the behavior of the game board, which includes
 * all of the blocks, but also things like the rising blocks
 * and so forth.
 */
public class Board implements Serializable {

	private final int width;
	private final int height;
	private final Chain[] chains;
	private final Block[][] blocks;
	private final Stats stats = new Stats();
	private long riseElapsed = 0;
	private boolean hasActiveFill = false;
	private long riseSpeed = Util.getRiseSpeed(0);
	/**
	 * Field initializers run in source order. stats must be assigned above this line because the
	 * AchievementObserver constructor reads board.getGameStats().
	 */
	private final AchievementObserver achievement = new AchievementObserver(this);
	private Event[] eventQueue;
	private int eventQueueLen = 0;

	/**
	 * This is indexed by block color, so colors must stay in the range 0..5.
	 */
	final private boolean[]	usedColors = new boolean[Util.NUM_COLORS];
	final private int[][] cornerState;

	/**
	 * Constructor for a game board, which also creates the pools
	 * of chains and events.
	 * @param width width for the board
	 * @param height height for the board
	 */
	public Board(int width, int height) {
		blocks = new Block[width][height];

		// Corners are the grid points between blocks. Corner (i,j) touches blocks (i-1,j-1),
		// (i-1,j), (i,j-1) and (i,j), so each dimension needs one extra entry.
		cornerState = new int[width+1][height+1];
		this.width = width;
		this.height = height;
		// The chain pool is fixed. For example, a 6x12 board gets 24 chains.
		chains = new Chain[width*height/3];
		for(int i = 0; i < chains.length; i++) {
			chains[i] = new Chain(width, height);
		}

		// Events are pooled objects that are overwritten in place and reused on every frame.
		eventQueue = new Event[64];
		for(int i = 0; i < eventQueue.length; i++) eventQueue[i] = new Event();
	}

	/**
	 * Internal method used for looping for a chain that isn't being used.
	 * @return an available chain, or null if all of them are busy
	 */
	private Chain availableChain() {
		for(Chain c : chains) {
			if (c.isAvailable()) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Adds a game event to the event queue, growing the queue when it is full.
	 * @param code the code for the event
	 * @param x X parameter that's interpreted depending on the code
	 * @param y Y parameter that's interpreted depending on the code
	 * @param obj game engine objects (such as Block and Chain)
	 */
	public void addEvent(int code, int x, int y, Object obj) {
		// When full, the queue doubles (64 to 128), copies the live entries and gives the new
		// slots fresh Events. Callers must reread getEventQueue after adding.
		if (eventQueueLen == eventQueue.length) {
			Event e[] = eventQueue;
			eventQueue = new Event[eventQueueLen*2];
			System.arraycopy(e, 0, eventQueue, 0, eventQueueLen);
			for(int i = e.length; i < eventQueue.length; i++) eventQueue[i]=new Event();
		}
		Event e = eventQueue[eventQueueLen++];
		e.setEvent(code, x, y, obj);
		// Stats sees each event the moment it is queued, before update() finishes.
		stats.processEvent(this, e);
	}

	/**
	 * Retrieves the width for the board
	 * @return the width
	 */
	public int getWidth() { return width; }

	/**
	 * Retrieves the height for the board
	 * @return the height
	 */
	public int getHeight() { return height; }

	/**
	 * Whether or not there was at least one active fill in the last update.
	 * @return true if there is at least one active fill
	 */
	public boolean hasActiveFill() { return hasActiveFill; }

	/**
	 * Retrieves game stats information.
	 * @return current game stats
	 */
	public Stats getGameStats() { return stats; }

	/**
	 * Retrieves the event queue.
	 * @return all of the current events
	 */
	public Event[] getEventQueue() { return eventQueue; }
	/**
	 * Gets how many events are inside the event queue.
	 * @return how many events are in the event queue
	 */
	public int getEventQueueLength() { return eventQueueLen; }
	/**
	 * Make it ready for new events, clearing the chains whose fill has finished.
	 */
	public void resetEventQueue() {
		// Chains named by CHAIN_STOPPED events are released only here. The AchievementObserver
		// reads their paths during update(), so this must run after it.
		for(int i = 0; i < eventQueueLen; i++) {
			Event e = eventQueue[i];
			if (e.getCode() == Event.CHAIN_STOPPED) {
				((Chain)e.getObject()).clear(this);
			}
		}
		eventQueueLen = 0;
	}

	/**
	 * Retrieves the grid of blocks.
	 * @return blocks
	 */
	public Block[][] getBlocks() { return blocks; }

	/**
	 * Sets a block to be used in the internal grid
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param b block to use
	 */
	public void setBlock(int x, int y, Block b) {
		blocks[x][y] = b;
	}
	/**
	 * Gets a block at the given X/Y coordinates
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return the block at the coordinates, or null if the coordinates are out of range
	 */
	public Block getBlock(int x, int y) {
		// Out-of-range coordinates give null, and the corner and neighbour checks depend on that.
		if (x<0 || width <= x || y<0 || height <= y) return null;
		return blocks[x][y];
	}
	/**
	 * Gets the X coordinate next to the given one in the given direction.
	 * @param x X coordinate
	 * @param dir direction
	 * @return a new X coordinate for the direction
	 */
	public static int getAdjacentX(int x, int dir) {
		if (dir==Util.LEFT) x--;
		else if (dir==Util.RIGHT) x++;
		return x;
	}
	/**
	 * Gets the Y coordinate next to the given one in the given direction.
	 * @param y Y coordinate
	 * @param dir direction
	 * @return a new Y coordinate for the direction
	 */
	public static int getAdjacentY(int y, int dir) {
		if (dir==Util.UP) y--;
		else if (dir==Util.DOWN) y++;
		return y;
	}

	/**
	 * Internal function that makes the blocks above this one
	 * start falling into the empty space
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	private final void startFalling(int x, int y) {
		// This shifts the run of settled blocks above (x,y) down one row, stopping at an empty or
		// busy block, and the empty block takes the freed top slot. For y=5 with solid blocks at
		// rows 4 and 3 and an empty block at 2: 4 goes to 5, 3 goes to 4, and the empty block goes
		// to 3.
		Block empty = blocks[x][y];
		int j = y-1;
		for(; j >= 0; j--) {
			Block b = blocks[x][j];

			if (b.isEmpty() || b.isBusy()) break;

			blocks[x][j+1] = b;
			b.startMove(x, j, Util.MAX_FALL_MSECS);
			addEvent(Event.BLOCK_DROPPED, x, j, null);
		}
		blocks[x][j+1] = empty;
		empty.setDirty();
	}
	
	private int getCornerState(int x, int y) {
		int state = 0;

		// Corner state bits: the block at (x-1,y-1) with pipe 8 sets 2, (x-1,y) with pipe 1 sets
		// 4, (x,y) with pipe 2 sets 8, and (x,y-1) with pipe 4 sets 1. Moving and out-of-range
		// blocks add nothing.
		Block ul = getBlockForCornerChecks(x-1, y-1);
		Block ll = getBlockForCornerChecks(x-1, y);
		Block lr = getBlockForCornerChecks(x, y);
		Block ur = getBlockForCornerChecks(x, y-1);

		if (ul != null && ul.hasPipe(Util.LR_CORNER)) state |= Util.UL_CORNER;
		if (ll != null && ll.hasPipe(Util.UR_CORNER)) state |= Util.LL_CORNER;
		if (lr != null && lr.hasPipe(Util.UL_CORNER)) state |= Util.LR_CORNER;
		if (ur != null && ur.hasPipe(Util.LL_CORNER)) state |= Util.UR_CORNER;

		return state;
	}
	
	/**
	 * Gets a block for corner checks, ignoring blocks that are moving.
	 */
	public Block getBlockForCornerChecks(int x, int y) {
		Block b = getBlock(x, y);
		if (b != null && b.isMoving()) return null;
		return b;
	}
	
	public boolean checkCornerForPipe(Block b, int color, int checkCorner) {
		return b != null && b.getColor() == color && b.hasPipe(checkCorner);
	}
	
	/**
	 * Updates all of the blocks, checking for fall states and the like
	 * @param delta time in milliseconds since last update
	 */
	public void update(long delta, int cx, int cy) {
		// Blocks that are moving need the block at their previous
		// position redrawn as well
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
				Block b = blocks[i][j];
				if (b != null && b.isMoving()) {
					Block old = blocks[b.getPrevX()][b.getPrevY()];
					if (old != null) old.setDirty();
				}
			}
		}

		// Update the block timers
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
				Block b = blocks[i][j];
				if (b != null) b.updateTimers(delta);
			}
		}

		// Now we need to check for the blocks that are supposed to start
		// falling.
		for(int i = 0; i < width; i++) {
			// No need to check the top row
			for(int j = 1; j < height; j++) {
				Block b = blocks[i][j];
				if (b.isEmpty() && !b.isBusy()) {
					Block b2 = blocks[i][j-1];
					if (!b2.isEmpty() && !b2.isBusy()) {
						startFalling(i, j);
					}
				}
			}
		}

		// Update the fill state, since it can either kill blocks or drop
		// new ones
		for(Chain c : chains) c.update(this, delta);

		// Now check for chain validity (may cause fills to start)
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				Block b = blocks[i][j];
				// This runs after the timers and falls, so only settled, unlocked blocks that
				// changed start a chain check.
				if (b != null && !b.isMoving() && !b.isLocked() && b.isDirty()) {
					Chain c = availableChain();
					c.init(this, i, j, cx, cy);
				}
			}
		}
		// Rising pauses while any chain in the pool is in use.
		hasActiveFill = false;
		for(Chain c : chains) {
			if (!c.isAvailable()) {
				hasActiveFill = true;
				break;
			}
		}

		// Update the rising blocks
		if (!hasActiveFill) updateRise(delta);

		// Update corner state
		// Redraw the area around the corner if it has changed
		for(int i = 0; i <= width; i++) {
			for(int j = 0; j <= height; j++) {
				int s = getCornerState(i, j);
				// A changed corner redraws the four blocks sharing it; setDirty skips any that are
				// off the board.
				if (cornerState[i][j] != s) {
					this.setDirty(i-1, j-1);
					this.setDirty(i-1, j);
					this.setDirty(i, j-1);
					this.setDirty(i, j);
				}
				cornerState[i][j] = s;
			}
		}

		// Stats timers advance before the achievement checks, so those checks see this frame's
		// time.
		stats.updateTimers(this, delta);
		achievement.update();
	}

	/**
	 * Retrieves the vertical offset caused by the rising blocks.
	 * The result will be a floating number in the range 0.0 (no offset)
	 * to 1.0 (a full block has risen).
	 * @return percentage from 0 to 1, indicating the vertical offset
	 */
	public float getRisePercent() {
		// RISE_SPEED_STOPPED disables rising, so the offset stays at 0.
		return riseSpeed == Util.RISE_SPEED_STOPPED ? 0 : riseElapsed >= riseSpeed ? 1
				: riseElapsed/(float)riseSpeed;
	}

	/**
	 * Updates the game timers for the rising blocks.  The rising blocks
	 * should generate new rows from time to time.
	 * @param delta time in milliseconds since last update
	 */
	public void updateRise(long delta) {
		if (!hasReachedTop() && riseSpeed != Util.RISE_SPEED_STOPPED) {
			// The tick that crosses riseSpeed only adds delta, and the next tick adds the row. The
			// speed is recomputed from the score after each row and on every frame while the top
			// is reached.
			if (riseElapsed > riseSpeed) {
				addNewRow(false);
				riseElapsed = 0;
				riseSpeed = Util.getRiseSpeed(stats.getScore());
			} else {
				riseElapsed += delta;
			}
		} else {
			riseElapsed = 0;
			riseSpeed = Util.getRiseSpeed(stats.getScore());
		}
	}


	/**
	 * Fills a board with blocks, using nonchaining logic
	 * @param emptyRows How many rows starting from the top should be empty
	 */
	public void fillBoard(int emptyRows) {
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
				this.setBlock(i, j, j < emptyRows ? Util.createEmpty() : this.createNonChainingBlock(i, j));
			}
		}
	}

	/**
	 * Checks if the top row of the board is occupied.
	 * @return true if the top row is occupied
	 */
	public boolean hasReachedTop() {
		for(int i = 0; i < width; i++) {
			Block b = blocks[i][0];
			if (b != null && !b.isEmpty()) return true;
		}
		return false;
	}

	/**
	 * Checks if any occupied column on the top row has no locked
	 * block below it.
	 * @return true if such a column exists
	 */
	public boolean isAboutToDie() {
		for(int i = 0; i < width; i++) {
			Block b = blocks[i][0];
			if (b != null && !b.isEmpty()) {
				boolean fill = false;
				for(int j = 1; j < height; j++) {
					b = blocks[i][j];
					if (b != null && b.isLocked()) {
						fill = true;
						j = height;
					}
				}
				if (!fill) return true;
			}
		}
		return false;
	}

	/**
	 * Shifts every block up by one row and generates a new row of
	 * non-chaining blocks at the bottom.
	 * @param isForceFill whether the new row was forced by the player
	 */
	public void addNewRow(boolean isForceFill) {
		// Row 0 is overwritten by row 1, so the old top row is dropped.
		for(int i = 0; i < width; i++) {
			for (int j = 1; j < height; j++) {
				blocks[i][j-1] = blocks[i][j];
			}
		}

		// Zeroing every corner state makes the next update's corner pass see any nonzero corner as
		// changed and redraw around it.
		for (int i = 0; i <= width; i++) {
			for (int j = 0; j <= height; j++) {
				cornerState[i][j] = 0;
			}
		}

		for(int i = 0; i < width; i++) {
			blocks[i][height-1] = createNonChainingBlock(i, height-1);
		}
		// x is 50 for a row forced by the player and 0 for a timed rise.
		addEvent(Event.NEW_ROW_ADDED, isForceFill ? 50 : 0, -1, null);
		riseElapsed = 0;

		// Chains move up one row to keep their coordinates matching the shifted grid.
		for(Chain c : this.chains) c.updateYPosition(-1);
	}

	/**
	 * Inner function that generates a non-chaining block
	 * @param i Coordinate for X
	 * @param j Coordinate for Y
	 * @return the new block
	 */
	private Block createNonChainingBlock(int i, int j) {
		// The colors of the 3x3 neighbourhood, including the cell itself, are marked so that
		// Util.createRandomBlock can avoid them.
		Arrays.fill(usedColors, false);
		for(int dx = -1; dx <= 1; dx++) {
			for(int dy = -1; dy <= 1; dy++) {
				Block b = getBlock(i+dx,j+dy);
				if (b != null && !b.isEmpty()) {
					usedColors[b.getColor()] = true;
				}
			}
		}
		return Util.createRandomBlock(usedColors);
	}

	/**
	 * Locks a block at the given position.
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public void lockBlock(int x, int y) {
		Block b = getBlock(x, y);
		b.setLocked();
		addEvent(Event.BLOCK_LOCKED, x, y, null);
	}

	/**
	 * Swaps the block with the one next to it in the given direction
	 * @param x X coordinate for first block
	 * @param y Y coordinate for first block
	 * @param dir direction to move
	 * @return true if the blocks were swapped
	 */
	public boolean swapBlock(int x, int y, int dir) {
		// Ignore out of bounds swaps
		if (x == 0 && dir==Util.LEFT
				|| y == 0 && dir==Util.UP
				|| x == width-1 && dir==Util.RIGHT
				|| y == height-1 && dir==Util.DOWN) {
			return false;
		}

		int x2 = getAdjacentX(x, dir);
		int y2 = getAdjacentY(y, dir);
		Block b1 = getBlock(x, y);
		Block b2 = getBlock(x2, y2);

		// The first block must exist and not be empty
		if (b1 == null || b1==b2 || b1.isEmpty()) return false;

		// A block can't be swapped upward into empty space
		if (dir==Util.UP && (b2 == null || b2.isEmpty())) return false;

		// Cannot move if the block is locked or the second block is busy
		if (b1.isLocked() || b2 != null && b2.isBusy()) return false;

		// Cannot move a block that has an empty space below it
		Block b3 = getBlock(x, y+1);
		// A block resting on an empty space cannot be moved.
		if (b3 != null && b3.isEmpty()) return false;

		b1.startMove(x, y, Util.MAX_SWAP_MSECS);
		if (b2 != null) b2.startMove(x2, y2, Util.MAX_SWAP_MSECS);
		// The old positions are recorded by startMove before the grid entries swap. b2 may be
		// empty, which allows a sideways or downward move into empty space.
		blocks[x][y] = b2;
		blocks[x2][y2] = b1;
		addEvent(Event.BLOCK_SWAPPED, x2, y2, null);
		return true;
	}

	/**
	 * Inquires if any block in the area around the given coordinates
	 * is missing or has been marked as "dirty".  Dirty blocks will need
	 * to be redrawn.
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param minus How far before the block to check
	 * @param plus How far after the block to check
	 * @return true if at least one block in the area is dirty
	 */
	public boolean isDirtyAround(int x, int y, int minus, int plus) {
		for(int i = x-minus; i <= x+plus; i++) {
			if (i < 0 || i >= width) continue;
			for(int j = y-minus; j <= y+plus; j++) {
				if (j < 0 || j >= height) continue;
				Block b = blocks[i][j];
				// A missing block also counts as needing a redraw.
				if (b == null || b.isDirty()) return true;
			}
		}
		return false;
	}

	/**
	 * Sets an area around the given center point as dirty
	 * @param x X coordinate of the center point
	 * @param y Y coordinate of the center point
	 */
	public void setDirtyAround(int x, int y) {
		for(int i = x-1; i <= x+1; i++) {
			for(int j = y-1; j <= y+1; j++) {
				if (i < 0 || j < 0 || i >= width || j >= height) { continue; }
				Block b = blocks[i][j];
				if (b != null) b.setDirty();
			}
		}
	}

	/**
	 * Marks a given X/Y position as dirty
	 * @param x Coordinate of X
	 * @param y Coordinate of Y
	 */
	public void setDirty(int x, int y) {
		if (0 <= x && x < width && 0 <= y && y < height)
			blocks[x][y].setDirty();
	}
	/**
	 * Sets every block on the board as dirty.  This lets the next
	 * iteration of the graphics core refresh all of them.
	 */
	public void setAllDirty() {
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
				Block b = blocks[i][j];
				if (b != null) b.setDirty();
			}
		}
	}

}
