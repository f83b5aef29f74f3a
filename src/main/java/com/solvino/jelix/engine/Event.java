/*
 * Holds one game event as an integer code, two integer values and an optional attached object.
 * setEvent overwrites all four, so one instance can be refilled and reused instead of building a
 * new one per event.
 */
package com.solvino.jelix.engine;

import java.io.Serializable;

public class Event implements Serializable {
	public static final int BLOCK_DROPPED = 1;
	public static final int NEW_ROW_ADDED = 2;
	public static final int BLOCK_SWAPPED = 3;
	public static final int BLOCK_LOCKED = 4;
	public static final int CHAIN_STARTED = 5;
	public static final int CHAIN_GREW = 6;
	public static final int CHAIN_STOPPED = 7;

	public static final int TOP_REACHED = 8;
	public static final int TOP_CLEARED = 9;
	public static final int GAME_OVER = 10;
	public static final int ACHIEVEMENT = 11;
	
	/**
	 * Until setEvent runs, x, y and code read as -1 and the object as null; for chain events x
	 * carries the chain length, which Stats reads when scoring.
	 */
	private int x=-1;
	private int y=-1;
	private int code=-1;
	private Object object=null;

	/**
	 * Setup an Event object
	 * @param code the action code (NEW_ROW_ADDED, BLOCK_SWAPPED, etc)
	 * @param object is any object associated with the event
	 */
	public void setEvent (int code, int x, int y, Object object)
	{
		this.x = x;
		this.y = y;
		this.code = code;
		this.object = object;
	}
	
	@Override
	public String toString() {
		return code+" at ("+x+","+y+")";
	}

	public Object getObject() {
		return object;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getCode() {
		return code;
	}
}
