package com.solvino.jelix.engine;

import java.io.Serializable;

/**
 * Class representing a block in the game.  A block has a bit mask of pipes,
 * one per corner, and a color.  Blocks can move, be locked in place, fill
 * starting from one or more corners, and die once they are part of a chain.
 */
public class Block implements Serializable {

	private int pipes;			// Bit mask of the pipes on the block
	private int availablePipes;
	private int color;			// Color of the block
	private int moveTimer = 0;	// Milliseconds spent in the current move
	private int moveTotal = 0;
	private int prevX, prevY;	// Position before the block started the moving state
	/**
	 * -1 means not dying. startDying sets it to Util.MAX_DEATH_FRAMES, each updateTimers call takes
	 * one off, and 0 means dead.
	 */
	private int deathTimer = -1;// How many more updates until the block dies
	private boolean moving = false;
	private boolean dirty = true;
	/**
	 * -1 means not filling. Otherwise it grows by each delta, and the fill state stops changing at
	 * 2000 ms.
	 */
	private long fillEllapsed = -1;	// Milliseconds ellapsed since the block started filling
	private int fillCorner = 0;	// Corners that started the fill
	private boolean locked = false;	// Whether or not the block will get stuck in its position
	private int chainId = 0;		// ID of the chain

	/**
	 * Constructor for creating a block
	 * @param pipes pipes on the block
	 * @param color color of the block
	 */
	public Block(int pipes, int color) {
		this.pipes = pipes;
		this.availablePipes = pipes;
		this.color = color;
	}

	/**
	 * Makes the block empty
	 */
	public void makeEmpty() {
		pipes = 0;
		color = 0;
		locked = false;
		dirty = true;
		deathTimer = -1;
		fillEllapsed = -1;
		fillCorner = 0;
		moving = false;
		moveTimer = 0;
		moveTotal = 0;
		prevX = 0;
		prevY = 0;
	}

	/**
	 * Figures out what the color of the block is
	 * @return current color of the block
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Retrieves the pipes on the block.
	 * @return bit mask of the pipes
	 */
	public int getPipes() {
		return pipes;
	}

	/**
	 * Is the block representing empty space?
	 * @return true if it's empty
	 */
	public boolean isEmpty() {
		return pipes == 0;
	}

	/**
	 * Is the block to be re-drawn in the next frame?
	 * @return true if it's to be drawn again
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Clock tick for the timers.
	 * @param delta ellapsed time in milliseconds
	 */
	public void updateTimers(long delta) {
		// With startMove(..., 250) and 100 ms ticks, moveTimer goes 100, 200, 300, and moving
		// turns false on the third tick.
		if (moveTimer < moveTotal) {
			moveTimer += delta;
			dirty = true;
		}

		// A block that never moved has moveTotal 0, so this keeps moving false from the first
		// tick.
		if (moveTimer >= moveTotal) {
			moving = false;
		}

		if (deathTimer > 0) {
			deathTimer--;
			dirty = true;
		}

		if (isFilling()) {
			fillEllapsed += delta;
			// Redraws stop after 3000 ms. Both isFilled and getFillPercent already report a full
			// block from 2000 ms on.
			if (fillEllapsed <= 3000) {
				dirty = true;
			}
		}
	}

	/**
	 * Is the block getting filled?
	 * @return true if it's being filled
	 */
	public boolean isFilling() {
		return fillEllapsed != -1;
	}

	/**
	 * Figures out if the block is completely filled, either because the full
	 * fill time has passed or because every pipe on the block has its corner filled.
	 * @return true if it's completely filled
	 */
	public boolean isFilled() {
		// && binds tighter than ||. The block counts as filled at 2000 ms, or from 1000 ms onward
		// once every pipe it has reports a filled corner.
		return fillEllapsed >= 2 * Util.HALF_FILL_MSECS
				|| fillEllapsed >= Util.HALF_FILL_MSECS
				&& (!hasPipe(Util.LR_CORNER) || hasCornerFilled(Util.LR_CORNER))
				&& (!hasPipe(Util.UR_CORNER) || hasCornerFilled(Util.UR_CORNER))
				&& (!hasPipe(Util.LL_CORNER) || hasCornerFilled(Util.LL_CORNER))
				&& (!hasPipe(Util.UL_CORNER) || hasCornerFilled(Util.UL_CORNER));
	}

	/**
	 * Is the corner already filled?
	 * @param corner the corner to check
	 * @return if the corner is filled
	 */
	public boolean hasCornerFilled(int corner) {
		float fillPercent = getFillPercent(corner);
		// The negative values that starting corners report during the first second also count as
		// filled.
		return fillPercent < 0 || fillPercent >= 1.0f;
	}

	/**
	 * Figures out what percentage of the corner is filled, up to 1.0
	 * (completely full).  Corners that started the fill report negative
	 * values until the fill reaches the center.
	 * @param corner the corner to check
	 * @return filled percentage
	 */
	public float getFillPercent(int corner) {
		if (!hasPipe(corner)) return 0;
		long e = fillEllapsed;
		if (e == -1) return 0;
		// With starting corners, those corners drain inward over 0-1000 ms and the other pipes
		// fill over 1000-2000 ms. Example with fillCorner=1: at e=500 corner 1 gives -0.5 and
		// corner 2 gives 0; at e=1500 corner 1 gives 1 and corner 2 gives 0.5. With no starting
		// corner, every pipe fills over 0-1000 ms.
		boolean isHorizontal = fillCorner == 0 || e > Util.HALF_FILL_MSECS;
		if (e >= 2 * Util.HALF_FILL_MSECS) return 1;
		if ((fillCorner & corner) != 0) {
			return isHorizontal ? 1 : -(e / (float) Util.HALF_FILL_MSECS);
		}
		if (!isHorizontal) return 0;
		if (fillCorner != 0) e -= Util.HALF_FILL_MSECS;
		return e > Util.HALF_FILL_MSECS ? 1 : e / (float) Util.HALF_FILL_MSECS;
	}

	/**
	 * Starts the "filling" state with the given corner
	 * @param corner the corner to start the fill from
	 */
	public void startFill(int corner) {
		// Further corners can join only while fillEllapsed is still 0, which is before the next
		// updateTimers tick. Later calls are ignored.
		if (fillEllapsed == -1) {
			fillEllapsed = 0;
			fillCorner = corner;
			dirty = true;
		}
		if (fillEllapsed == 0) {
			fillCorner |= corner;
			dirty = true;
		}
	}

	/**
	 * Does the block have a pipe on the given corner?
	 * @param corner the corner for the pipe
	 * @return true if it has it
	 */
	public boolean hasPipe(int corner) {
		return (pipes & corner) != 0;
	}

	/**
	 * Is the pipe still available?
	 * @param corner the corner for the pipe
	 * @return true if it's still available
	 */
	public boolean isPipeAvailabe(int corner) {
		return (availablePipes & corner) != 0;
	}

	/**
	 * Marks a pipe as used.
	 * @param corner the corner for the pipe
	 */
	public void setPipeUnavailable(int corner) {
		availablePipes &= ~corner;
	}

	/**
	 * Makes the block fixed in place
	 */
	public void setLocked() {
		this.locked = true;
		dirty = true;
	}

	/**
	 * Is the block locked in place?
	 * @return true if it can't move
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Position the block is moving from.
	 * @return the previous X coordinate of the block
	 */
	public int getPrevX() {
		return this.prevX;
	}

	/**
	 * Position the block is moving from.
	 * @return the previous Y coordinate of the block
	 */
	public int getPrevY() {
		return this.prevY;
	}

	/**
	 * Figures out how much of the move has been done.
	 * @return move percentage from 0.0 to 1.0
	 */
	public float getMovePercent() {
		return moveTimer / (float) moveTotal;
	}

	/**
	 * Is the block currently moving?
	 * @return true if it's moving
	 */
	public boolean isMoving() {
		return moving;
	}

	/**
	 * Is the block currently either moving or locked?
	 * @return true if it is
	 */
	public boolean isBusy() {
		return moving || isLocked();
	}

	/**
	 * Makes the block move from the given X/Y position to the current X/Y position
	 * @param x old X coordinate
	 * @param y old Y coordinate
	 * @param delay time in milliseconds to make the block move
	 */
	public void startMove(int x, int y, int delay) {
		this.prevX = x;
		this.prevY = y;
		moveTimer = 0;
		moveTotal = delay;
		moving = true;
		dirty = true;
	}

	/**
	 * If the block is currently dead
	 * @return true if it is dead
	 */
	public boolean isDead() {
		// Only the end of the countdown counts as dead; -1 and positive values are not dead.
		return deathTimer == 0;
	}

	/**
	 * Checks if the block is dying, and how many ticks are left
	 * @return number of ticks left before it is dead, or -1 if it isn't dying
	 */
	public int getDeathTimer() {
		return deathTimer;
	}

	/**
	 * Starts the state where a block joins a chain and eventually
	 * dies
	 */
	public void startDying() {
		// Calls made while the block is dying or dead do nothing, so the countdown is never
		// restarted.
		if (deathTimer == -1) {
			deathTimer = Util.MAX_DEATH_FRAMES;
			dirty = true;
		}
	}

	/**
	 * Clears the dirty flag
	 */
	public void clearDirty() {
		dirty = false;
	}

	/**
	 * Mark it as dirty
	 */
	public void setDirty() {
		dirty = true;
	}

	/**
	 * Lets a block know that it's linked to a specific chain.
	 * @param id ID of the chain
	 */
	public void setChainId(int id) {
		this.chainId = id;
	}

	/**
	 * Gets the ID assigned to this block's chain
	 */
	public int getChainId() {
		return chainId;
	}
}
