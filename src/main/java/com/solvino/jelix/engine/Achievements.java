package com.solvino.jelix.engine;

import android.content.Context;

import com.solvino.jelix.lite.R;

/**
 * Contains the definition of all the achievement types in the game.
 */
public class Achievements {
	/**
	 * Recovered after coming within a second of dying.
	 */
	public static final int NOT_DEAD_YET = 0;
	
	/**
	 * Player completely cleared the board.
	 */
	public static final int ALL_GONE = 1;
	
	/**
	 * Finished a chain whose X value is at least nine.
	 */
	public static final int KING_COBRA = 2;
	
	/**
	 * Had four chains filling at the same time.
	 */
	public static final int MULTITASKER = 3;
	
	/**
	 * Kept chains filling without a break for 30 seconds.
	 */
	public static final int KEEP_ON_RUNNING = 4;
	
	/**
	 * Survive for 30 minutes.
	 */
	public static final int IRON_MAN = 5;
	
	/**
	 * Scored more than 100K points.
	 */
	public static final int MONEY_BAGS = 6;
	
	/**
	 * Finished a chain leaving only red blocks on the board.
	 */
	public static final int CODE_RED = 7;
	
	/**
	 * Connected all the way from the left to the right wall.
	 */
	public static final int COAST_TO_COAST = 8;
	
	/**
	 * Made a chain of four blocks whose pipes don't overlap and cover all four corners.
	 */
	public static final int TREASURE_MAP = 9;
	
	/**
	 * Total number of achievements.
	 */
	public static final int NUM_ACHIEVEMENTS = 10;
	
	/**
	 * Private constructor so the class cannot be instantiated.
	 */
	private Achievements() {}
	
	/**
	 * Retrieves the achievement title.
	 * @param ctxt the context
	 * @param achievement the achievement
	 * @return achievement title as a string
	 */
	public static String getAchievementText(Context ctxt, int achievement) {
		// An id outside the defined constants matches no case, so msg keeps its initial value.
		// Every id from 0 up to NUM_ACHIEVEMENTS-1 needs a case here and a string resource.
		String msg = "";
		// The case labels must stay in step with the constants above and with
		// getAchievementDetails. A new achievement needs a new constant, NUM_ACHIEVEMENTS raised
		// by one, and a case in both switches.
		switch (achievement) {
		case NOT_DEAD_YET: msg = ctxt.getString(R.string.not_dead_yet); break;
		case ALL_GONE: msg = ctxt.getString(R.string.all_gone); break;
		case KING_COBRA: msg = ctxt.getString(R.string.king_cobra); break;
		case MULTITASKER: msg = ctxt.getString(R.string.multitasker); break;
		case KEEP_ON_RUNNING: msg = ctxt.getString(R.string.keep_on_running); break;
		case IRON_MAN: msg = ctxt.getString(R.string.iron_man); break;
		case MONEY_BAGS: msg = ctxt.getString(R.string.money_bags); break;
		case CODE_RED: msg = ctxt.getString(R.string.code_red); break;
		case COAST_TO_COAST: msg = ctxt.getString(R.string.coast_to_coast); break;
		case TREASURE_MAP: msg = ctxt.getString(R.string.treasure_map); break;
		}
		return msg;
	}
	
	/**
	 * Retrieves a description giving details on how to obtain the achievement.
	 * @param ctxt the context
	 * @param achievement the achievement
	 * @return achievement details as a string
	 */
	public static String getAchievementDetails(Context ctxt, int achievement) {
		// This uses the same id-to-resource mapping as getAchievementText, but reads the details
		// strings. ctxt is dereferenced for every known id.
		String msg = "";
		// The ids are contiguous from 0, so the full set can be listed by looping from 0 to
		// NUM_ACHIEVEMENTS-1 and calling both lookups.
		switch (achievement) {
		case NOT_DEAD_YET: msg = ctxt.getString(R.string.not_dead_yet_details); break;
		case ALL_GONE: msg = ctxt.getString(R.string.all_gone_details); break;
		case KING_COBRA: msg = ctxt.getString(R.string.king_cobra_details); break;
		case MULTITASKER: msg = ctxt.getString(R.string.multitasker_details); break;
		case KEEP_ON_RUNNING: msg = ctxt.getString(R.string.keep_on_running_details); break;
		case IRON_MAN: msg = ctxt.getString(R.string.iron_man_details); break;
		case MONEY_BAGS: msg = ctxt.getString(R.string.money_bags_details); break;
		case CODE_RED: msg = ctxt.getString(R.string.code_red_details); break;
		case COAST_TO_COAST: msg = ctxt.getString(R.string.coast_to_coast_details); break;
		case TREASURE_MAP: msg = ctxt.getString(R.string.treasure_map_details); break;
		}
		return msg;
	}
}
