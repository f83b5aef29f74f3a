package com.solvino.jelix.engine;

import java.io.Serializable;

/**
 * This is a list of points in fixed arrays. Only the first length entries are valid, and reset()
 * keeps the arrays.
 */
public class Path implements Serializable {
	private int length=0;
	private final int[] pathX;
	private final int[] pathY;

	public Path(int w, int h) {
		this.length = 0;
		// Capacity is w*h points, which is one per board cell.
		this.pathX = new int[w*h];
		this.pathY = new int[w*h];
	}

	public void add(Path p)
	{
		for (int i=0; i < p.length; i++)
		{
			add(p.getX(i), p.getY(i));
		}
	}

	/**
	 * Update the y position of al of the blocks
	 * @param diff amount to change each by
	 */
	public void updateYPosition(int diff)
	{
		// Only the valid entries are shifted, and entries past length are left as they are.
		for (int i=0; i < length; i++) pathY[i] += diff;
	}

	public int getX (int i)
	{
		return pathX[i];
	}

	public int getY (int i)
	{
		return pathY[i];
	}
	
	/**
	 * Add a point to the path
	 * @param x coordinate
	 * @param y coordinate
	 */
	public void add (int x, int y)
	{
		// There is no duplicate check here. Callers test contains() first when points must be
		// unique.
		pathX[length] = x;
		pathY[length] = y;
		length++;
	}

	/**
	 * Does the path contain a point?
	 * @param x
	 * @param y
	 * @return true if the point exists in the path
	 */
	public boolean contains (int x, int y)
	{
		// This is a linear scan, so its cost grows with the path length.
		for (int i=0; i < length; i++) {
			if (pathX[i] == x && pathY[i] == y) return true;
		}

		return false;
	}

	public void reset() {
		length = 0;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i=0; i < length; i++)
		{
			if (i > 0)
			{
				sb.append("->");
			}
			sb.append('(').append(pathX[i]).append(',').append(pathY[i]).append(')');
		}
		sb.append("]");

		return sb.toString();
	}
}
