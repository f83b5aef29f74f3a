package com.solvino.jelix.engine;

import java.io.Serializable;

/**
 * A chain is a set of connected blocks of one color that this object has locked. path holds the
 * blocks in the chain, and tempPath is scratch space reused by every search. The chain counts as
 * available only while path is empty.
 */
public class Chain implements Serializable {
	private final int myId;
	private static int nextId=1;
	private final Path path;
	private final Path tempPath;

	/**
	 * CTOR
	 * @param w
	 * @param h
	 */
	public Chain(int w, int h) {
		// The counter is static, so every chain created in this process gets a distinct id. Being
		// static, the counter is not saved when a chain is serialized.
		this.myId = nextId++;
		this.path = new Path(w,h);
		this.tempPath = new Path(w,h);
	}

	/**
	 * Start a chain from the starting gesture
	 * @param board
	 * @param x
	 * @param y
	 */
	public void init(Board board, int x, int y, int cursorX, int cursorY)
	{
		tempPath.reset();		  
		startFromBlock(tempPath, board, x, y);

		// A new chain needs at least three connected blocks. A shorter find is dropped, no block
		// is locked, and the chain stays available.
		if (tempPath.getLength() >= 3)
		{
			// We have a new path, so save it
			path.add(tempPath);

			// The first flag is needed because closestDistance starts at 0 and no squared distance
			// is below 0. Without it, index 0 would always win.
			boolean first = true;
			int closestDistance=0;
			int whichFill=0;

			for (int i=0; i < path.getLength(); i++)
			{
				board.lockBlock(path.getX(i), path.getY(i));
				board.getBlock(path.getX(i), path.getY(i)).setChainId(myId);

				// Find the closest point to the cursor
				int dx = (path.getX(i) - cursorX);
				int dy = (path.getY(i) - cursorY);
				// Squared distance is enough for comparing, so no square root is taken. For
				// example, dx=3 and dy=4 give 25. On a tie the earlier block is kept.
				int distanceFromCursor = dx*dx + dy*dy;

				if (first || distanceFromCursor < closestDistance)
				{
					first = false;
					closestDistance = distanceFromCursor;
					whichFill = i;
				}
			}

			// CHAIN_STARTED is sent before CHAIN_GREW, and CHAIN_GREW carries the full starting
			// length in x.
			board.addEvent(Event.CHAIN_STARTED, 0,0,this);
			board.addEvent(Event.CHAIN_GREW, path.getLength(), 0, this);

			// fill in the link closest to the cursor
			board.getBlock(path.getX(whichFill),path.getY(whichFill)).startFill(0);
		}
	}

	/**
	 * Clear out the chain blocks
	 */
	public void clear (Board board)
	{
		for (int i=0; i < path.getLength(); i++)
		{
			int x = path.getX(i);
			int y = path.getY(i);

			Block b = board.getBlock(x, y);
			// Every block of the chain is emptied, and the cells around it are marked dirty.
			b.makeEmpty();
			board.setDirtyAround(x, y);
		}

		// Emptying the path makes isAvailable() true again, so this chain can be reused.
		path.reset();
	}

	/**
	 * Update status for this chain
	 * @param board
	 * @param delta
	 */
	public void update(Board board, long delta)
	{
		if (path.getLength()!=0)
		{
			Block start = board.getBlock(path.getX(0), path.getY(0));
			// While the start block is dead and the path is not empty, every update sends
			// CHAIN_STOPPED with the length and stops there, so no further growth or filling
			// happens.
			if (start.isDead())  // Is chain starting to die?
			{
				board.addEvent(Event.CHAIN_STOPPED, path.getLength(), 0, this);
				return;
			}

			boolean doStartDeath = true;

			// First seek to see if the chain has branched off
			for (int i=0; i < path.getLength(); i++)
			{
				tempPath.reset();
				// The loop bound is re-read each pass, so blocks added to path during this loop
				// are searched too. Unlike init(), a branch of any size, even one block, joins the
				// chain.
				startFromBlock(tempPath, board, path.getX(i), path.getY(i));

				// Is there part of a new branch?
				if (tempPath.getLength() > 0)
				{
					// A chain that grew during this update cannot start dying in the same update.
					doStartDeath = false;

					// Put together the new path and tell everybody
					for (int j=0; j < tempPath.getLength(); j++)
					{
						board.lockBlock(tempPath.getX(j), tempPath.getY(j));
						board.getBlock(tempPath.getX(j), tempPath.getY(j)).setChainId(myId);
					}

					path.add(tempPath);
					board.addEvent(Event.CHAIN_GREW, path.getLength(), 0, this);
				}
			}

			// Then check if the chain blocks are full
			for (int i=0; i < path.getLength(); i++)
			{
				// Fill spreads only from blocks that are still filling, and only into blocks of
				// this chain.
				Block b = board.getBlock(path.getX(i), path.getY(i));

				// If one of the chain blocks is not full, then it cannot start dying yet
				if (!b.isFilled()) doStartDeath = false;

				// If a chain block is filling, then recursively fill neighbors
				if (b.isFilling()) expandFill(board, path.getX(i), path.getY(i));
			}

			// Since all blocks in this link are full, then we can start death process
			if (doStartDeath)
			{
				// This runs only when no block was added and every block is filled.
				for (int i=0; i < path.getLength(); i++)
				{
					Block b = board.getBlock(path.getX(i), path.getY(i));
					b.startDying();
				}
			}
		}
	}

	/**
	 * @return true if this chain can be used (i.e. it's not in the process of erasing)
	 */
	public boolean isAvailable()
	{
		// A chain with any blocks left is still in use, even when it is dying.
		return path.getLength()==0;
	}

	/**
	 * Update the Y position of path due to scrolling
	 */
	public void updateYPosition (int diff)
	{
		// diff is added to the y of every chain block, so the path stays aligned with the board
		// after a scroll.
		path.updateYPosition(diff);
	}

	/**
	 * Perform a fill between two blocks that have an obvious pair of seams
	 * @param board The board to work on
	 * @param outcorner The outside corner that the fill material is in
	 * @param incorner The inside corner that we want to fill into
	 * @param ox The outside x
	 * @param oy The outside y
	 * @param ix The inside x
	 * @param iy The inside y
	 */
	private void doFill (Board board, int outcorner, int incorner, int ox, int oy, int ix, int iy)
	{
		Block ob = board.getBlock(ox, oy);
		Block ib = board.getBlock(ix, iy);

		// Fill crosses a seam only into a block of this chain, only when both blocks exist, only
		// when both have the touching pipes, and only when the source corner is already filled.
		if (path.contains(ix, iy) &&
				ob != null && ib != null &&
				ob.hasPipe(outcorner) &&
				ib.hasPipe(incorner) &&
				ob.hasCornerFilled(outcorner)) {
			ib.startFill(incorner);
		}
	}

	/**
	 * Start expanding a fill from a point
	 */
	private void expandFill (Board board, int x, int y)
	{
		// From UL
		doFill (board, Util.UL_CORNER, Util.LR_CORNER, x, y, x-1, y-1);
		// Each corner of (x,y) touches three neighbours. For example, the UL corner meets LR of
		// (x-1,y-1), UR of (x-1,y) and LL of (x,y-1).
		doFill (board, Util.UL_CORNER, Util.UR_CORNER, x, y, x-1, y);
		doFill (board, Util.UL_CORNER, Util.LL_CORNER, x, y, x, y-1);

		// From UR
		doFill (board, Util.UR_CORNER, Util.LL_CORNER, x, y, x+1, y-1);
		doFill (board, Util.UR_CORNER, Util.LR_CORNER, x, y, x, y-1);
		doFill (board, Util.UR_CORNER, Util.UL_CORNER, x, y, x+1, y);

		// From LR
		doFill (board, Util.LR_CORNER, Util.UL_CORNER, x, y, x+1, y+1);
		doFill (board, Util.LR_CORNER, Util.UR_CORNER, x, y, x, y+1);
		doFill (board, Util.LR_CORNER, Util.LL_CORNER, x, y, x+1, y);

		// From LL
		doFill (board, Util.LL_CORNER, Util.UR_CORNER, x, y, x-1, y+1);
		doFill (board, Util.LL_CORNER, Util.LR_CORNER, x, y, x-1, y);
		doFill (board, Util.LL_CORNER, Util.UL_CORNER, x, y, x, y+1);
	}

	/**
	 * Perform the seek to start a link with a given block
	 * @param board
	 * @param x in block coords
	 * @param y in block coords
	 */
	private void startFromBlock (Path p, Board board, int x, int y)
	{
		Block b = board.getBlock(x, y);
		int c = b.getColor();

		// Graph coordinates double the grid. The centre of block (x,y) is (2x+1, 2y+1), and its
		// corners sit at the even points around it. For example, block (3,2) has its centre at
		// (7,5) and its UL corner at (6,4).
		extendFromBlock (p, board, c, 2*x+1, 2*y+1, Util.ALL_CORNERS);
	}

	/**
	 * Perform a potential extend onto a given block
	 * @param color is the color to match
	 * @param graphX is the graphic X location of the new block to try
	 * @param graphY is the graphic Y location of the new block to try
	 */
	private void doBlock (Path p, Board board, int color, int graphX, int graphY, int corner)
	{
		// Out of bounds is not allowed!
		if (graphX >= 0 && graphY >= 0)
		{
			// Halving maps a centre back to its block. For example, (5,3) maps to block (2,1).
			// Blocks already in the chain are skipped, so a search never re-enters path.
			int x = graphX/2;
			int y = graphY/2;

			// If the block is not already in the path, then continue looking
			if (!path.contains(x, y))
			{
				Block b = board.getBlock(x, y);

				// Locked blocks cannot join a link
				if (b != null && !b.isLocked())
				{
					extendFromBlock(p, board, color, graphX, graphY, corner);
				}
			}
		}
	}

	/**
	 * Extend a link from a corner of a given block
	 * @param p is the partial path to add to
	 * @param color is the color to match
	 * @param graphX is the graphic X location of the point
	 * @param graphY is the graphic Y location of the point
	 */
	private void extendFromCorner (Path p, Board board, int color, int graphX, int graphY)
	{
		doBlock (p, board, color, graphX-1, graphY-1, Util.LR_CORNER);
		doBlock (p, board, color, graphX-1, graphY+1, Util.UR_CORNER);
		doBlock (p, board, color, graphX+1, graphY+1, Util.UL_CORNER);
		doBlock (p, board, color, graphX+1, graphY-1, Util.LL_CORNER);
	}

	private void doCorner (Path p, Block b, Board board, int corner, int graphX, int graphY)
	{
		// Out of bounds is not allowed!
		if (graphX >= 0 && graphY >= 0)
		{
			// Only a corner that has a pipe and is not yet filled can lead to neighbouring blocks.
			if (!b.hasCornerFilled(corner) && b.hasPipe(corner))
			{
				extendFromCorner (p, board, b.getColor(), graphX, graphY);
			}
		}
	}

	/**
	 * Extend this chain from a given block on the board
	 * @param board
	 * @param color
	 * @param requiredPipe is the pipe we need to be able to extend through
	 */
	private void extendFromBlock(Path p, Board board, int color, int graphX, int graphY, int requiredPipe)
	{
		int x = graphX/2;
		int y = graphY/2;

		Block b = board.getBlock(x,y);

		// We must have a block to interrogate and it must be the right color
		// we must not have any moving blocks involved in any extend
		if (b != null && b.getColor() == color && b.hasPipe(requiredPipe))
		{
			// Moving blocks never join. The check on p works as the visited set: each new block is
			// added before its corners are searched, which stops endless recursion.
			if (!b.isMoving())
			{
				// If we have not already reached this block, then cool... we can go there.
				if (!p.contains(x, y))
				{
					// Can we expand onto the new block?
					// If the new block has a path to me, then add it and check its neighbors
					if (!path.contains(x, y)) p.add(x, y);

					// Now expand from each corner (like gravity)
					// Each extend adds itself to the path
					doCorner (p, b, board, Util.UL_CORNER, graphX-1, graphY-1);
					// The corners are searched in the order UL, LL, LR, UR, and this order sets
					// the order of the points in p.
					doCorner (p, b, board, Util.LL_CORNER, graphX-1, graphY+1);
					doCorner (p, b, board, Util.LR_CORNER, graphX+1, graphY+1);
					doCorner (p, b, board, Util.UR_CORNER, graphX+1, graphY-1);

				}
			}

		}
	}

	public int getLength() {
		return path.getLength();
	}

	public Path getPath() {
		return path;
	}
}
