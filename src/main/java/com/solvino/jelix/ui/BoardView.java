/*
 * Draws a puzzle board of pipe blocks, turns touch and D-pad input into block swaps on a Board,
 * and drives the game clock. Each onDraw repaints only the moving, dirty and nearby parts into a
 * persistent offscreen RGB_565 bitmap and blits it shifted by the rising yOffset. It then overlays
 * the cursor, drag chain and stats text. While not paused or game over, it advances the Board by
 * elapsed uptime, turns the board's queued events into sounds, cursor fixes and toasts, and
 * invalidates to schedule the next frame. board and stats start null and are dereferenced by
 * onDraw and both input handlers, so setBoard has to come first.
 */
package com.solvino.jelix.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.solvino.jelix.engine.Achievements;
import com.solvino.jelix.engine.Block;
import com.solvino.jelix.engine.Board;
import com.solvino.jelix.engine.Event;
import com.solvino.jelix.engine.Stats;
import com.solvino.jelix.engine.Util;
import com.solvino.jelix.lite.R;

/**
 * Fields declared further down, such as textPaint, vibrator and paused, get their initializers run
 * right after the super constructor call and before each constructor body, so the constructors can
 * already use them.
 */
public class BoardView extends View {
	public static final int WIDTH = 6;
	public static final int HEIGHT = 9;
	public static final int BLOCK_SIZE = 50;
	public static final int OUTPUT_BLOCK_SIZE = 50;

	/**
	 * Integer arithmetic multiplies before dividing: 50 * 14 / 25 = 28 px.
	 */
	public static final int CORNER_SIZE = BLOCK_SIZE * 14 / 25;
	/**
	 * Also 28 px. It is the tile size in the corner sprite sheets and the size of each corner
	 * drawn centered on a grid intersection.
	 */
	public static final int OUTPUT_CORNER_SIZE = OUTPUT_BLOCK_SIZE * 14 / 25;
	public static final int BOARD_X_OFFSET = 0;
	public static final int BOARD_Y_OFFSET = 25; // make this one half of a block
	public static final int SCREEN_WIDTH = 320;
	public static final int SCREEN_HEIGHT = 480;
	/**
	 * Kept across frames: only changed regions are repainted each frame, so stale pixels stay
	 * until setBoard or NEW_ROW_ADDED erases it to black and marks every block dirty.
	 */
	private final Bitmap offscreenBitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.RGB_565);
	private final Paint fillPaint = new Paint();
	private final Paint backgroundPaint = new Paint();
	/**
	 * Built with LightingColorFilter(0x000000, white), which multiplies every channel by zero and
	 * adds 255. Any bitmap drawn with it comes out solid white; drawBlock uses it for locked
	 * blocks whose death timer is positive.
	 */
	private final Paint dyingPaint;
	private Board board = null;
	private Stats stats = null;
	/**
	 * -1 means no cell is selected yet. drawCursor skips any value outside the grid.
	 */
	private int selectedX = -1;
	private int selectedY = -1;
	/**
	 * While true, cursor moves carry the selected block along by swapping it.
	 */
	private boolean selectionLocked = false;
	/**
	 * Zero or negative pixel shift of the whole board as it rises, set by updateOffsets.
	 */
	private int yOffset = 0;

	private final int MAX_DRAG_CHAIN = 16;
	/**
	 * Cells visited by the current drag, oldest at index 0 and newest at dragChainLength - 1.
	 */
	private final int[] dragChainX = new int[MAX_DRAG_CHAIN];
	private final int[] dragChainY = new int[MAX_DRAG_CHAIN];
	private int dragChainLength = 0;
	/**
	 * Share of the oldest segment (index 0 to 1) still drawn, from 1 down to 0.
	 */
	private float dragChainFractionRemaining = 0f;
	private final Paint dragChainOuterPaint;
	private final Paint dragChainPaint;

	private final Rect scratchRect = new Rect();
	private final Rect biggerScratchRect = new Rect();

	private final SparseArray<MediaPlayer> soundPlayers = new SparseArray<MediaPlayer>();
	private final SparseArray<Rect> blockRects; // map pipeConfig to normal block rect
	private final SparseArray<Rect> cornerRects; // map pipeConfig to corner rect

	/**
	 * All four arrays are indexed by block color, 0 to Util.NUM_COLORS - 1.
	 */
	private final Bitmap[] normalBlocks;
	private final Bitmap[] attachedBlocks;
	private final Bitmap[] normalCorners;
	private final Bitmap[] attachedCorners;

	private final Bitmap cursorNormal;
	private final Bitmap cursorLocked;
	private final MediaPlayer backgroundPlayer;
	private float soundEffectsVolume; // ranges from 0. to 1.
	private float backgroundMusicVolume; // ranges from 0. to 1.
	private boolean allowVibrate; // defaults to 'true'

	/**
	 * The three constructors run the same setup, so any change here has to be copied into the
	 * other two.
	 */
	public BoardView(Context context) {
		super(context);
		backgroundPaint.setColor(Color.BLACK);

		dyingPaint = new Paint();

		fillPaint.setColor(Color.rgb(61, 255, 66));
		fillPaint.setStrokeWidth(7f);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);

		dyingPaint.setColorFilter(new LightingColorFilter(0x000000, Color.rgb(255, 255, 255)));

		dragChainOuterPaint = new Paint();
		dragChainOuterPaint.setColor(Color.rgb(80, 60, 255));
		dragChainOuterPaint.setStrokeWidth(8f);
		dragChainOuterPaint.setStrokeCap(Paint.Cap.ROUND);

		dragChainPaint = new Paint();
		dragChainPaint.setColor(Color.rgb(120, 100, 255));
		dragChainPaint.setStrokeWidth(4f);
		dragChainPaint.setStrokeCap(Paint.Cap.ROUND);

		setBackgroundColor(Color.BLACK);

		blockRects = new SparseArray<Rect>(24);
		cornerRects = new SparseArray<Rect>(24);

		// Maps each pipe bitmask to its tile in a 4x4 sprite sheet by position, not by value. For
		// example, mask 6 sits at column 0, row 1, so its block rect is (0, 50)-(50, 100), and its
		// corner rect is (0, 28)-(27, 55) inclusive, since corners are 28 px.
		int[][] rectangleOrder = new int[][] { { 2, 4, 8, 1 }, { 6, 12, 9, 3 }, { 14, 13, 11, 7 }, { 10, 5, 15, 0 }, };
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
			{
				blockRects.put(rectangleOrder[y][x], new Rect(x * BLOCK_SIZE, y * BLOCK_SIZE, (x + 1) * BLOCK_SIZE, (y + 1)
						* BLOCK_SIZE));
				cornerRects.put(rectangleOrder[y][x], new Rect(x * OUTPUT_CORNER_SIZE, y * OUTPUT_CORNER_SIZE, (x + 1)
						* OUTPUT_CORNER_SIZE - 1, (y + 1) * OUTPUT_CORNER_SIZE - 1));

			}
		}

		Context appContext = getContext();
		Resources res = appContext.getResources();

		// Color i is found by adding i to the c0 resource id, so each per-color family of
		// drawables must have consecutive ids.
		normalBlocks = new Bitmap[Util.NUM_COLORS];
		attachedBlocks = new Bitmap[Util.NUM_COLORS];
		normalCorners = new Bitmap[Util.NUM_COLORS];
		attachedCorners = new Bitmap[Util.NUM_COLORS];
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Block bitmaps match the offscreen bitmap's RGB_565 config. Corners are decoded without
		// these options and keep the decoder's default config.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		for (int i = 0; i < Util.NUM_COLORS; i++)
		{
			normalBlocks[i] = BitmapFactory.decodeResource(res, R.drawable.block_normal_c0 + i, options);
			attachedBlocks[i] = BitmapFactory.decodeResource(res, R.drawable.block_attached_c0 + i, options);
			Log.w("bitmap", "the config is: " + attachedBlocks[i].getConfig());
			normalCorners[i] = BitmapFactory.decodeResource(res, R.drawable.corner_normal_c0 + i);
			attachedCorners[i] = BitmapFactory.decodeResource(res, R.drawable.corner_attached_c0 + i);
		}

		cursorNormal = BitmapFactory.decodeResource(res, R.drawable.cursor_normal);
		cursorLocked = BitmapFactory.decodeResource(res, R.drawable.cursor_locked);

		// Loops forever, but it is only started when the music volume is above zero.
		backgroundPlayer = MediaPlayer.create(appContext, R.raw.music_loop);
		backgroundPlayer.setLooping(true);

		loadSoundFX(R.raw.drop_warning);
		loadSoundFX(R.raw.block_move);
		loadSoundFX(R.raw.combo_done);

		// Nine clips, score_chain_01 plus 0 to 8, reached by offset from CHAIN_GREW.
		for (int i = 0; i < 9; i++)
		{
			loadSoundFX(R.raw.score_chain_01 + i);
		}

		// Focus is needed for D-pad keys to reach onKeyDown.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// With both volumes at zero, playSoundFX and the music stay silent until updatePreferences
		// sets nonzero levels.
		soundEffectsVolume = 0f;
		backgroundMusicVolume = 0f;
		allowVibrate = true;

		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize(13f);
		textPaint.setAntiAlias(true);

		SCORE = appContext.getString(R.string.score);
		PLAY_TIME = appContext.getString(R.string.play_time);
		GAME_OVER = appContext.getString(R.string.game_over);
		DEATH_IN = appContext.getString(R.string.death_in);
	}

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(Color.BLACK);

		dyingPaint = new Paint();

		fillPaint.setColor(Color.rgb(61, 255, 66));
		fillPaint.setStrokeWidth(7f);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);

		dyingPaint.setColorFilter(new LightingColorFilter(0x000000, Color.rgb(255, 255, 255)));

		dragChainOuterPaint = new Paint();
		dragChainOuterPaint.setColor(Color.rgb(80, 60, 255));
		dragChainOuterPaint.setStrokeWidth(8f);
		dragChainOuterPaint.setStrokeCap(Paint.Cap.ROUND);

		dragChainPaint = new Paint();
		dragChainPaint.setColor(Color.rgb(120, 100, 255));
		dragChainPaint.setStrokeWidth(4f);
		dragChainPaint.setStrokeCap(Paint.Cap.ROUND);

		setBackgroundColor(Color.BLACK);

		blockRects = new SparseArray<Rect>(24);
		cornerRects = new SparseArray<Rect>(24);

		int[][] rectangleOrder = new int[][] { { 2, 4, 8, 1 }, { 6, 12, 9, 3 }, { 14, 13, 11, 7 }, { 10, 5, 15, 0 }, };
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
			{
				blockRects.put(rectangleOrder[y][x], new Rect(x * BLOCK_SIZE, y * BLOCK_SIZE, (x + 1) * BLOCK_SIZE, (y + 1)
						* BLOCK_SIZE));
				cornerRects.put(rectangleOrder[y][x], new Rect(x * OUTPUT_CORNER_SIZE, y * OUTPUT_CORNER_SIZE, (x + 1)
						* OUTPUT_CORNER_SIZE - 1, (y + 1) * OUTPUT_CORNER_SIZE - 1));

			}
		}

		Context appContext = getContext();
		Resources res = appContext.getResources();

		normalBlocks = new Bitmap[Util.NUM_COLORS];
		attachedBlocks = new Bitmap[Util.NUM_COLORS];
		normalCorners = new Bitmap[Util.NUM_COLORS];
		attachedCorners = new Bitmap[Util.NUM_COLORS];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		for (int i = 0; i < Util.NUM_COLORS; i++)
		{
			normalBlocks[i] = BitmapFactory.decodeResource(res, R.drawable.block_normal_c0 + i, options);
			attachedBlocks[i] = BitmapFactory.decodeResource(res, R.drawable.block_attached_c0 + i, options);
			Log.w("bitmap", "the config is: " + attachedBlocks[i].getConfig());
			normalCorners[i] = BitmapFactory.decodeResource(res, R.drawable.corner_normal_c0 + i);
			attachedCorners[i] = BitmapFactory.decodeResource(res, R.drawable.corner_attached_c0 + i);
		}

		cursorNormal = BitmapFactory.decodeResource(res, R.drawable.cursor_normal);
		cursorLocked = BitmapFactory.decodeResource(res, R.drawable.cursor_locked);

		backgroundPlayer = MediaPlayer.create(appContext, R.raw.music_loop);
		backgroundPlayer.setLooping(true);

		loadSoundFX(R.raw.drop_warning);
		loadSoundFX(R.raw.block_move);
		loadSoundFX(R.raw.combo_done);

		for (int i = 0; i < 9; i++)
		{
			loadSoundFX(R.raw.score_chain_01 + i);
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		soundEffectsVolume = 0f;
		backgroundMusicVolume = 0f;
		allowVibrate = true;

		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize(13f);
		textPaint.setAntiAlias(true);

		SCORE = appContext.getString(R.string.score);
		PLAY_TIME = appContext.getString(R.string.play_time);
		GAME_OVER = appContext.getString(R.string.game_over);
		DEATH_IN = appContext.getString(R.string.death_in);
	}

	public BoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		backgroundPaint.setColor(Color.BLACK);

		dyingPaint = new Paint();

		fillPaint.setColor(Color.rgb(61, 255, 66));
		fillPaint.setStrokeWidth(7f);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);

		dyingPaint.setColorFilter(new LightingColorFilter(0x000000, Color.rgb(255, 255, 255)));

		dragChainOuterPaint = new Paint();
		dragChainOuterPaint.setColor(Color.rgb(80, 60, 255));
		dragChainOuterPaint.setStrokeWidth(8f);
		dragChainOuterPaint.setStrokeCap(Paint.Cap.ROUND);

		dragChainPaint = new Paint();
		dragChainPaint.setColor(Color.rgb(120, 100, 255));
		dragChainPaint.setStrokeWidth(4f);
		dragChainPaint.setStrokeCap(Paint.Cap.ROUND);

		setBackgroundColor(Color.BLACK);

		blockRects = new SparseArray<Rect>(24);
		cornerRects = new SparseArray<Rect>(24);

		int[][] rectangleOrder = new int[][] { { 2, 4, 8, 1 }, { 6, 12, 9, 3 }, { 14, 13, 11, 7 }, { 10, 5, 15, 0 }, };
		for (int y = 0; y < 4; y++)
		{
			for (int x = 0; x < 4; x++)
			{
				blockRects.put(rectangleOrder[y][x], new Rect(x * BLOCK_SIZE, y * BLOCK_SIZE, (x + 1) * BLOCK_SIZE, (y + 1)
						* BLOCK_SIZE));
				cornerRects.put(rectangleOrder[y][x], new Rect(x * OUTPUT_CORNER_SIZE, y * OUTPUT_CORNER_SIZE, (x + 1)
						* OUTPUT_CORNER_SIZE - 1, (y + 1) * OUTPUT_CORNER_SIZE - 1));

			}
		}

		Context appContext = getContext();
		Resources res = appContext.getResources();

		normalBlocks = new Bitmap[Util.NUM_COLORS];
		attachedBlocks = new Bitmap[Util.NUM_COLORS];
		normalCorners = new Bitmap[Util.NUM_COLORS];
		attachedCorners = new Bitmap[Util.NUM_COLORS];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		for (int i = 0; i < Util.NUM_COLORS; i++)
		{
			normalBlocks[i] = BitmapFactory.decodeResource(res, R.drawable.block_normal_c0 + i, options);
			attachedBlocks[i] = BitmapFactory.decodeResource(res, R.drawable.block_attached_c0 + i, options);
			Log.w("bitmap", "the config is: " + attachedBlocks[i].getConfig());
			normalCorners[i] = BitmapFactory.decodeResource(res, R.drawable.corner_normal_c0 + i);
			attachedCorners[i] = BitmapFactory.decodeResource(res, R.drawable.corner_attached_c0 + i);
		}

		cursorNormal = BitmapFactory.decodeResource(res, R.drawable.cursor_normal);
		cursorLocked = BitmapFactory.decodeResource(res, R.drawable.cursor_locked);

		backgroundPlayer = MediaPlayer.create(appContext, R.raw.music_loop);
		backgroundPlayer.setLooping(true);

		loadSoundFX(R.raw.drop_warning);
		loadSoundFX(R.raw.block_move);
		loadSoundFX(R.raw.combo_done);

		for (int i = 0; i < 9; i++)
		{
			loadSoundFX(R.raw.score_chain_01 + i);
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		soundEffectsVolume = 0f;
		backgroundMusicVolume = 0f;
		allowVibrate = true;

		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize(13f);
		textPaint.setAntiAlias(true);

		SCORE = appContext.getString(R.string.score);
		PLAY_TIME = appContext.getString(R.string.play_time);
		GAME_OVER = appContext.getString(R.string.game_over);
		DEATH_IN = appContext.getString(R.string.death_in);
	}

	public Board getBoard() {
		return board;
	}

	/**
	 * lastGameOver is taken from the new board so that a board that is already over does not open
	 * the game-over dialog again. Marking everything dirty and blacking the offscreen bitmap makes
	 * the next frame a full repaint.
	 */
	public void setBoard(Board b) {
		board = b;
		stats = b.getGameStats();
		lastGameOver = stats.isGameOver();
		board.setAllDirty();
		offscreenBitmap.eraseColor(Color.BLACK);
		invalidate();
	}

	/**
	 * One MediaPlayer per sound, keyed by its resource id.
	 */
	public void loadSoundFX(int resID) {
		soundPlayers.append(resID, MediaPlayer.create(getContext(), resID));
	}

	/**
	 * Only ids passed to loadSoundFX have a player in soundPlayers. Volume zero turns every effect
	 * off.
	 */
	public void playSoundFX(int resID) {
		if (soundEffectsVolume > 0f)
		{
			soundPlayers.get(resID).start();
		}
	}

	/**
	 * Levels are divided by 100, so a level of 75 becomes a volume of 0.75. A changed effects
	 * volume is pushed to every player and previewed with block_move. Music at zero pauses, and
	 * any other level starts or resumes the loop. Switching vibration from off to on buzzes once
	 * for 150 ms.
	 */
	public void updatePreferences(Preferences prefs) {
		float newEffectsVolume = prefs.getSoundEffectLevel() / 100f;
		float newMusicVolume = prefs.getBackgroundMusicLevel() / 100f;
		if (newEffectsVolume != soundEffectsVolume)
		{
			soundEffectsVolume = newEffectsVolume;
			for (int i = 0; i < soundPlayers.size(); i++)
			{
				soundPlayers.valueAt(i).setVolume(newEffectsVolume, newEffectsVolume);
			}
			playSoundFX(R.raw.block_move);
		}
		if (newMusicVolume != backgroundMusicVolume)
		{
			backgroundMusicVolume = newMusicVolume;
			backgroundPlayer.setVolume(newMusicVolume, newMusicVolume);
			if (newMusicVolume == 0f)
			{
				if (backgroundPlayer.isPlaying())
				{
					backgroundPlayer.pause();
				}
			}
			else
			{
				backgroundPlayer.start();
			}
		}
		boolean newAllowVibrate = prefs.getAllowVibrate();
		if (!allowVibrate && newAllowVibrate)
		{
			vibrator.vibrate(150);
		}
		allowVibrate = newAllowVibrate;
	}

	/**
	 * Gates both input handlers and the per-frame clock.
	 */
	private boolean shouldStateAdvance() {
		return !stats.isGameOver() && !paused;
	}

	/**
	 * When the chain holds MAX_DRAG_CHAIN cells, the oldest is shifted out and the new cell goes
	 * in the last slot. The fraction resets to 1 so the new oldest segment shows in full.
	 */
	private void addDragChain(int x, int y) {
		if (dragChainLength >= MAX_DRAG_CHAIN)
		{
			dragChainFractionRemaining = 1f;
			for (int i = 0; i < MAX_DRAG_CHAIN - 1; i++)
			{
				dragChainX[i] = dragChainX[i + 1];
				dragChainY[i] = dragChainY[i + 1];
			}
			dragChainX[MAX_DRAG_CHAIN - 1] = x;
			dragChainY[MAX_DRAG_CHAIN - 1] = y;
		}
		else
		{
			dragChainX[dragChainLength] = x;
			dragChainY[dragChainLength] = y;
			dragChainLength++;
		}
	}

	/**
	 * Each Util.DRAG_CHAIN_SPEED ms of delta retires one segment. For example, with the fraction
	 * at 1 and a delta of 2.5 times that speed, the fraction goes to -1.5, then two shifts leave
	 * it at 0.5 with two fewer cells. The loop stops at one cell, which has no segment to draw.
	 */
	private void updateDragChain(long delta) {
		if (dragChainLength <= 1)
		{
			// nothing to animate
			return;
		}
		dragChainFractionRemaining -= (float) delta / Util.DRAG_CHAIN_SPEED;
		while (dragChainFractionRemaining < 0 && dragChainLength > 1)
		{
			// shift everything down
			for (int i = 0; i < dragChainLength - 1; i++)
			{
				dragChainX[i] = dragChainX[i + 1];
				dragChainY[i] = dragChainY[i + 1];
			}
			dragChainLength--;
			dragChainFractionRemaining += 1f;
		}
	}

	/**
	 * Pixels map to cells by integer division after undoing the rise and the top margin. With
	 * yOffset -20, a touch at y = 130 gives (130 + 20 - 25) / 50 = row 2. Division truncates
	 * toward zero, so a touch up to 49 px above the board still gives row 0.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!shouldStateAdvance()) return false;

		int newX = ((int) event.getX() - BOARD_X_OFFSET) / BLOCK_SIZE;
		int newY = ((int) event.getY() - yOffset - BOARD_Y_OFFSET) / BLOCK_SIZE;
		// A press selects the touched cell, locks it, and restarts the drag chain there. A release
		// only unlocks. Move events that arrive while locked drag the block.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			selectedX = newX;
			selectedY = newY;
			selectionLocked = true;
			dragChainLength = 0;
			addDragChain(newX, newY);
			dragChainFractionRemaining = 1f;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			selectionLocked = false;
		}

		if (selectionLocked)
		{
			int xDist = newX - selectedX;
			int yDist = newY - selectedY;

			// test if you're swiping an empty square up, if so then call addNewRow()
			Block b = board.getBlock(selectedX, selectedY);
			// A null block skips this test and goes on to the swap loops. Returning true means a
			// drag that starts on an empty cell never swaps anything.
			if (b != null && b.isEmpty())
			{
				if (yDist < 0 && !board.hasReachedTop())
				{
					board.addNewRow(true);
				}
				return true;
			}

			// With zero distance the direction stays 1, but the loop below does not run.
			int xDir;
			if (xDist < 0)
			{
				xDir = -1;
			}
			else
			{
				xDir = 1;
			}
			// The horizontal leg runs first, one swap per cell, and each cell reached is added to
			// the drag chain. For example, from (1,2) to (3,4) it swaps right twice to (3,2), then
			// down twice. The first refused swap ends the gesture step, leaving the selection on
			// the last cell reached and skipping the vertical leg.
			while (xDist != 0)
			{
				if (!board.swapBlock(selectedX, selectedY, (xDir < 0) ? Util.LEFT : Util.RIGHT))
				{
					return true;
				}
				xDist += -xDir;
				selectedX += xDir;
				addDragChain(selectedX, selectedY);
			}

			int yDir;
			if (yDist < 0)
			{
				yDir = -1;
			}
			else
			{
				yDir = 1;
			}
			while (yDist != 0)
			{
				if (!board.swapBlock(selectedX, selectedY, (yDir < 0) ? Util.UP : Util.DOWN))
				{
					return true;
				}
				yDist += -yDir;
				selectedY += yDir;
				addDragChain(selectedX, selectedY);
			}
			selectedX = newX;
			selectedY = newY;
		}
		return true;
	}

	/**
	 * Arrow keys compute the neighboring cell, and center toggles the lock. When locked, the arrow
	 * swaps the block, and the cursor follows only if the swap succeeded. Otherwise the cursor
	 * itself moves, clamped by Util.clip between 0 and the last row or column. Pressing center
	 * with no selection clamps the initial -1, -1 to cell 0, 0. Any other key goes straight to
	 * super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!shouldStateAdvance()) return false;

		int dir = Util.NO_SWAP;
		int x = selectedX;
		int y = selectedY;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			dir = Util.UP;
			y--;
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			dir = Util.DOWN;
			y++;
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			dir = Util.LEFT;
			x--;
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			dir = Util.RIGHT;
			x++;
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
			selectionLocked = !selectionLocked;
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}

		if (dir != Util.NO_SWAP && selectionLocked)
		{
			if (board.swapBlock(selectedX, selectedY, dir))
			{
				selectedX = x;
				selectedY = y;
			}
		}
		else
		{
			selectedX = Util.clip(0, x, WIDTH - 1);
			selectedY = Util.clip(0, y, HEIGHT - 1);
		}

		Block b = board.getBlock(selectedX, selectedY);
		// Checked after moving, so a lock never stays on a null or empty cell.
		if (b == null || b.isEmpty())
		{
			// don't lock an empty square
			selectionLocked = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Gives the center of a column in view pixels. Column 2 is 2 * 50 + 25 + 0 = 125.
	 */
	private static int getPixelXForBlockX(int x) {
		return x * BLOCK_SIZE + BLOCK_SIZE / 2 + BOARD_X_OFFSET;
	}

	/**
	 * Includes yOffset, so it tracks the rising board. Row 3 with yOffset -20 is 150 + 25 - 20 +
	 * 25 = 180.
	 */
	private int getPixelYForBlockY(int y) {
		return y * BLOCK_SIZE + BLOCK_SIZE / 2 + yOffset + BOARD_Y_OFFSET;
	}

	/**
	 * Erases with the enlarged rect, one pixel wider on every side than the cell.
	 */
	private void drawEmptyBlock(Canvas canvas, int x, int y) {
		setupScratchRectForBlock(null, x, y);
		canvas.drawRect(biggerScratchRect, backgroundPaint);
	}

	/**
	 * Picks the tile for the block's pipe mask from its color's sheet. Locked blocks use the
	 * attached sheet, whited out through dyingPaint while the death timer is positive. Empty
	 * blocks are erased instead, and null draws nothing.
	 */
	private void drawBlock(Canvas canvas, Block b, int x, int y) {
		if (b == null)
		{
			return;
		}
		setupScratchRectForBlock(b, x, y);

		if (b.isEmpty())
		{
			canvas.drawRect(biggerScratchRect, backgroundPaint);
		}
		else
		{
			// non-empty block: draw the real deal
			Rect r = blockRects.get(b.getPipes());
			Paint paint = null;
			if (b.isLocked())
			{
				if (b.getDeathTimer() > 0)
				{
					paint = dyingPaint;
				}
				canvas.drawBitmap(attachedBlocks[b.getColor()], r, scratchRect, paint);
			}
			else
			{
				canvas.drawBitmap(normalBlocks[b.getColor()], r, scratchRect, null);
			}
		}
	}

	/**
	 * Coordinates are in offscreen space, since the board offsets are applied only when the bitmap
	 * is blitted. A moving block is drawn back toward its previous cell by (prev - current) *
	 * (int)(50 * (1 - movePercent)). Moving from x = 2 to x = 3 at 0.4, that is -30 px, so it is
	 * drawn 30 px left of its new cell.
	 */
	private void setupScratchRectForBlock(Block b, int x, int y) {
		scratchRect.set(x * BLOCK_SIZE, y * BLOCK_SIZE, (x + 1) * BLOCK_SIZE, (y + 1) * BLOCK_SIZE);
		if (b != null && b.isMoving())
		{
			// this block is moving
			int px = b.getPrevX();
			int py = b.getPrevY();

			int frac = (int) (BLOCK_SIZE * (1f - b.getMovePercent()));
			int dx = (px - x) * frac;
			int dy = (py - y) * frac;
			scratchRect.offset(dx, dy);
		}
		biggerScratchRect.set(scratchRect);
		biggerScratchRect.left--;
		biggerScratchRect.right++;
		biggerScratchRect.top--;
		biggerScratchRect.bottom++;
	}

	/**
	 * Draws one line from the cell's center toward each of its four corners, each as long as that
	 * corner's fill percent.
	 */
	private void drawFillForBlock(Canvas canvas, Block b, int x, int y) {
		if (b.isFilling())
		{
			setupScratchRectForBlock(b, x, y);
			float cX = scratchRect.exactCenterX();
			float cY = scratchRect.exactCenterY();
			float left = scratchRect.left;
			float lower = scratchRect.bottom;
			float upper = scratchRect.top;
			float right = scratchRect.right;
			drawLineFraction(canvas, cX, cY, left, lower, b.getFillPercent(Util.LL_CORNER));
			drawLineFraction(canvas, cX, cY, left, upper, b.getFillPercent(Util.UL_CORNER));
			drawLineFraction(canvas, cX, cY, right, lower, b.getFillPercent(Util.LR_CORNER));
			drawLineFraction(canvas, cX, cY, right, upper, b.getFillPercent(Util.UR_CORNER));
		}
	}

	/**
	 * A positive percent grows from the start toward the end, and a negative one grows from the
	 * end back toward the start by its absolute value. Zero draws nothing. For center (25,25) and
	 * corner (0,50), 0.5 ends at (12.5,37.5), and -0.5 runs from (0,50) to that same point.
	 */
	private void drawLineFraction(Canvas canvas, float startX, float startY, float endX, float endY, float percent) {
		if (percent > 0f)
		{
			canvas.drawLine(startX, startY, (endX - startX) * percent + startX, (endY - startY) * percent + startY,
					fillPaint);
		}
		else if (percent < 0f)
		{
			percent = -percent;
			canvas.drawLine(endX, endY, (startX - endX) * percent + endX, (startY - endY) * percent + endY, fillPaint);
		}
	}

	/**
	 * Packs chain and color as chainId * 100 + color, so colors must stay below 100. Chain 3 with
	 * color 2 gives 302, which later decodes as 302 % 100 = 2 and 302 / 100 = 3. Each key is
	 * stored once, in the first slot still holding -1, and null blocks are skipped.
	 */
	private void addCornerChainId(Block b, int[] idList) {
		if (b == null) return;

		int chainId = b.getChainId() * 100 + b.getColor();

		for (int i = 0; i < 4; i++)
		{
			if (idList[i] == chainId) return;
			if (idList[i] == -1)
			{
				idList[i] = chainId;
				return;
			}
		}
	}
	/**
	 * Scratch list reused for every corner. It is reset to -1 before each use.
	 */
	private final int[] cornerChainIds = new int[4];

	/**
	 * The corner sprite is centered on the top-left grid point of cell (blockX, blockY). For
	 * blockX = 1 it spans 36 to 63 px. It collects the four cells around that point and draws one
	 * layer per distinct chain and color, stopping at the first unused slot. onDraw calls this
	 * with coordinates from 0 to the board's width and height, so neighbor lookups range from -1
	 * to those limits.
	 */
	private void drawUpperLeftCorner(Canvas canvas, int blockX, int blockY) {
		// first make rect be corner rect around dest
		scratchRect.set(blockX * BLOCK_SIZE - OUTPUT_CORNER_SIZE / 2, blockY * BLOCK_SIZE - OUTPUT_CORNER_SIZE / 2,
				blockX * BLOCK_SIZE + OUTPUT_CORNER_SIZE / 2 - 1, blockY * BLOCK_SIZE + OUTPUT_CORNER_SIZE / 2 - 1);

		// then find and draw all the relevant corners
		final Block ul = board.getBlockForCornerChecks(blockX - 1, blockY - 1);
		final Block ll = board.getBlockForCornerChecks(blockX - 1, blockY);
		final Block lr = board.getBlockForCornerChecks(blockX, blockY);
		final Block ur = board.getBlockForCornerChecks(blockX, blockY - 1);

		for (int i = 0; i < 4; i++)
		{
			cornerChainIds[i] = -1;
		}

		addCornerChainId(ul, cornerChainIds);
		addCornerChainId(ll, cornerChainIds);
		addCornerChainId(lr, cornerChainIds);
		addCornerChainId(ur, cornerChainIds);

		for (int i = 0; i < 4 && cornerChainIds[i] != -1; i++)
		{
			drawColoredCorner(canvas, cornerChainIds[i] % 100, cornerChainIds[i] / 100, ul, ll, lr, ur);
		}
	}

	/**
	 * Null counts as chain 0.
	 */
	private int getChainId(Block b) {
		return (b == null) ? 0 : b.getChainId();
	}

	/**
	 * Each neighbor adds its bit if it has a pipe of this color on the corner facing the point
	 * (ul's lower right, and so on) and belongs to this chain. For example, matching ul and lr
	 * gives UL_CORNER | LR_CORNER. The mask chooses the tile, and the attached sheet is used if
	 * any contributing neighbor is locked.
	 */
	private void drawColoredCorner(Canvas canvas, int color, int chainId, Block ul, Block ll, Block lr, Block ur) {
		int pipeConfig = 0;
		boolean attached = false;

		if (board.checkCornerForPipe(ul, color, Util.LR_CORNER) && getChainId(ul) == chainId)
		{
			pipeConfig |= Util.UL_CORNER;
			if (attached || ul.isLocked())
			{
				attached = true;
			}
		}
		if (board.checkCornerForPipe(ll, color, Util.UR_CORNER) && getChainId(ll) == chainId)
		{
			pipeConfig |= Util.LL_CORNER;
			if (attached || ll.isLocked())
			{
				attached = true;
			}
		}
		if (board.checkCornerForPipe(lr, color, Util.UL_CORNER) && getChainId(lr) == chainId)
		{
			pipeConfig |= Util.LR_CORNER;
			if (attached || lr.isLocked())
			{
				attached = true;
			}
		}
		if (board.checkCornerForPipe(ur, color, Util.LL_CORNER) && getChainId(ur) == chainId)
		{
			pipeConfig |= Util.UR_CORNER;
			if (attached || ur.isLocked())
			{
				attached = true;
			}
		}

		Rect r = cornerRects.get(pipeConfig);
		if (attached)
		{
			canvas.drawBitmap(attachedCorners[color], r, scratchRect, null);
		}
		else
		{
			canvas.drawBitmap(normalCorners[color], r, scratchRect, null);
		}
	}

	/**
	 * Each segment runs from the newer point i + 1 toward the older point i. The oldest segment is
	 * cut to the remaining fraction, so at 0.25 only the quarter next to point 1 shows, and the
	 * chain retracts toward the newest cell.
	 */
	private void drawOneDragChain(Canvas canvas, Paint paint) {
		for (int i = 0; i < dragChainLength - 1; i++)
		{
			float fraction = 1f;
			if (i == 0)
			{
				fraction = dragChainFractionRemaining;
			}
			float startx = getPixelXForBlockX(dragChainX[i + 1]);
			float starty = getPixelYForBlockY(dragChainY[i + 1]);
			float endx = getPixelXForBlockX(dragChainX[i]);
			float endy = getPixelYForBlockY(dragChainY[i]);
			endx = startx + ((endx - startx) * fraction);
			endy = starty + ((endy - starty) * fraction);
			canvas.drawLine(startx, starty, endx, endy, paint);
		}
	}

	/**
	 * The wide outer pass goes first so the thin inner line sits on top of it as an outline.
	 */
	private void drawDragChain(Canvas canvas) {
		drawOneDragChain(canvas, dragChainOuterPaint);
		drawOneDragChain(canvas, dragChainPaint);
	}

	private void drawCursor(Canvas canvas) {
		// make sure cursor isn't out-of-bounds
		if (selectedX < 0 || selectedX >= WIDTH) return;
		if (selectedY < 0 || selectedY >= HEIGHT) return;

		int cx = getPixelXForBlockX(selectedX);
		int cy = getPixelYForBlockY(selectedY);

		drawBitmap(canvas, cx, cy, selectionLocked ? cursorLocked : cursorNormal);
	}

	/**
	 * Centers the bitmap on the given pixel. A 50 px bitmap at (125,180) fills (100,155) to
	 * (149,204).
	 */
	private void drawBitmap(Canvas canvas, int xPixel, int yPixel, Bitmap b) {
		int w = b.getWidth() / 2;
		int h = b.getHeight() / 2;

		scratchRect.set(xPixel - w, yPixel - h, xPixel + w - 1, yPixel + h - 1);
		canvas.drawBitmap(b, null, scratchRect, null);
	}

	/**
	 * Starts paused, so the clock only runs after resume. A lastTime of -1 means there is no
	 * previous frame time to measure from.
	 */
	private boolean paused = true;
	private long lastTime = -1L;
	private boolean lastGameOver = false;

	/**
	 * Clearing lastTime keeps the time spent paused out of board.update. The invalidate restarts
	 * the draw loop, which stops requesting frames while paused.
	 */
	public void resume() {
		paused = false;
		lastTime = -1L;
		invalidate();
	}

	public void pause() {
		paused = true;
	}

	/**
	 * 300 x 450 is 6 x 50 by 9 x 50, the board part of the 320 x 480 offscreen bitmap.
	 */
	private final Rect offscreenRect = new Rect(0, 0, 300, 450);
	private final Rect destOffscreenRect = new Rect(0, 0, 300, 450);

	@Override
	protected void onDraw(Canvas realCanvas) {
		super.onDraw(realCanvas);

		Block[][] blocks = board.getBlocks();

		int w = board.getWidth();
		int h = board.getHeight();

		int dirtyCount = 0;

		Canvas canvas = new Canvas(offscreenBitmap);

		// Because the offscreen bitmap persists, both the current and previous cells of every
		// moving block are erased before anything is redrawn.
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				Block b = blocks[x][y];
				if (b.isMoving())
				{
					dirtyCount++;
					drawEmptyBlock(canvas, x, y);
					drawEmptyBlock(canvas, b.getPrevX(), b.getPrevY());
				}
			}
		}

		// Runs after the erase pass so blocks redrawn in mid-move land on cleared cells.
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				if (blocks[x][y].isDirty())
				{
					dirtyCount++;
					drawBlock(canvas, blocks[x][y], x, y);
				}
			}
		}

		// The bounds include w and h so corners along the right and bottom edges are drawn as
		// well.
		for (int x = 0; x <= w; x++)
		{
			for (int y = 0; y <= h; y++)
			{

				if (board.isDirtyAround(x, y, 1, 0))
				{
					dirtyCount++;
					drawUpperLeftCorner(canvas, x, y);
				}

			}
		}

		// Fill lines are drawn last so they sit above blocks and corners.
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{

				if (board.isDirtyAround(x, y, 1, 1))
				{
					if (blocks[x][y].isFilling())
					{
						dirtyCount++;
					}
					drawFillForBlock(canvas, blocks[x][y], x, y);
				}
			}
		}

		// Dirty flags are cleared only after every pass has read them through isDirty and
		// isDirtyAround.
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				blocks[x][y].clearDirty();
			}
		}

		// With yOffset -20 the destination runs from top 5 to bottom 455, moving the board up as
		// it rises.
		destOffscreenRect.set(offscreenRect);
		destOffscreenRect.left += BOARD_X_OFFSET;
		destOffscreenRect.right += BOARD_X_OFFSET;
		destOffscreenRect.top += yOffset + BOARD_Y_OFFSET;
		destOffscreenRect.bottom += yOffset + BOARD_Y_OFFSET;

		realCanvas.drawBitmap(offscreenBitmap, offscreenRect, destOffscreenRect, null);
		// These three are drawn straight onto the view each frame, on top of the blit.
		drawCursor(realCanvas);
		drawDragChain(realCanvas);
		drawStats(realCanvas, dirtyCount);

		// The first frame after a reset only records the time, and a zero delta is skipped. The
		// order is update the board, then offsets, drag chain, events and vibration. The
		// invalidate keeps frames coming while the game runs.
		if (shouldStateAdvance())
		{
			long now = SystemClock.uptimeMillis();
			if (lastTime != -1L && now > lastTime)
			{
				final long delta = now - lastTime;

				board.update(delta, selectedX, selectedY);
				updateOffsets();
				updateDragChain(delta);
				processEvents();
				updateVibrator(delta);
			}
			lastTime = now;
			invalidate();
		}
		else
		{
			// Once stopped, no new frame is requested and the old timestamp is dropped.
			lastTime = -1L;
		}
	}

	/**
	 * Milliseconds left until the next warning pulse while the stats report time at the top.
	 */
	private long nextVibrateTime = 0L;
	private final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

	/**
	 * The countdown runs only while time at the top is above zero, and otherwise sits at 0, so the
	 * first frame at the top pulses at once. Each later interval is the remaining time / 10 + 500
	 * ms. With a death time of 10000 and 4000 spent, that is 1100 ms, shrinking toward 500 ms.
	 * Timing continues even when vibration is not allowed.
	 */
	private void updateVibrator(long deltaMsecs) {
		final long vibrateAmount = 200L;

		if (stats.getTimeAtTopMsecs() > 0L)
		{
			nextVibrateTime -= deltaMsecs;
		}
		else
		{
			nextVibrateTime = 0L;
		}

		if (nextVibrateTime < 0L)
		{
			if (allowVibrate)
			{
				vibrator.vibrate(vibrateAmount);
			}
			final long totalTime = stats.getDeathTimeMsecs() - stats.getTimeAtTopMsecs();
			nextVibrateTime = (totalTime / 10L) + (2 * vibrateAmount + 100L);
		}
	}

	private final Paint textPaint = new Paint();
	private final StringBuilder scratchText = new StringBuilder(64);

	/**
	 * Resolved from string resources in every constructor, since they are final.
	 */
	private final String SCORE;
	private final String PLAY_TIME;
	private final String GAME_OVER;
	private final String DEATH_IN;

	/**
	 * One StringBuilder is reused for every line. Score sits at x = 5, play time at x = 100 and
	 * the red warning at x = 210, all on baseline 20 inside the top 25 px strip.
	 */
	private void drawStats(Canvas canvas, int dirtyCount) {
		textPaint.setColor(Color.WHITE);

		scratchText.setLength(0);
		scratchText.append(SCORE);
		scratchText.append(' ');
		scratchText.append(stats.getScore());
		canvas.drawText(scratchText, 0, scratchText.length(), 5f, 20f, textPaint);

		scratchText.setLength(0);
		scratchText.append(PLAY_TIME);
		scratchText.append(' ');
		Util.appendTime(scratchText, stats.getTotalTimeMsecs());
		canvas.drawText(scratchText, 0, scratchText.length(), 100f, 20f, textPaint);

		long timeAtTop = stats.getTimeAtTopMsecs();
		if (timeAtTop != 0L)
		{
			textPaint.setColor(Color.RED);
			scratchText.setLength(0);
			if (stats.isGameOver())
			{
				scratchText.append(GAME_OVER);
				// lastGameOver makes the dialog open only once. The host context must be
				// JelixMain.
				if (!lastGameOver)
				{
					JelixMain jelixMain = (JelixMain) getContext();
					jelixMain.showDialog(R.layout.new_game);
					lastGameOver = true;
				}
			}
			else
			{
				// Seconds are rounded up by adding 1: 2500 ms left shows 3s, and 2000 ms also
				// shows 3s.
				long deathTime = (stats.getDeathTimeMsecs() - timeAtTop) / 1000L + 1L;
				scratchText.append(DEATH_IN);
				scratchText.append(' ');
				scratchText.append(deathTime);
				scratchText.append('s');
			}
			canvas.drawText(scratchText, 0, scratchText.length(), 210f, 20f, textPaint);
		}
	}

	/**
	 * Handles the first len queued events, then resets the queue. It is called right after
	 * board.update in the same frame.
	 */
	private void processEvents() {
		Event[] events = board.getEventQueue();
		int len = board.getEventQueueLength();

		for (int i = 0; i < len; i++)
		{
			final Event e = events[i];
			switch (e.getCode())
			{
			case Event.BLOCK_DROPPED:
				if (e.getX() == selectedX && e.getY() == selectedY)
				{
					// adjust the cursor to compensate for the new blocks
					selectedY++;
				}

				// Runs for every dropped block, not only one at the cursor: the warning plays
				// whenever the cell below the cursor is occupied.
				Block b = board.getBlock(selectedX, selectedY + 1);
				if (b != null && !b.isEmpty())
				{
					playSoundFX(R.raw.drop_warning);
				}
				break;

			case Event.NEW_ROW_ADDED:
				// the board shifted up by a full row
				yOffset = 0;
				selectedY--;
				board.setAllDirty();
				offscreenBitmap.eraseColor(Color.BLACK);
				for (int x = 0; x < dragChainLength; x++)
				{
					dragChainY[x]--;
				}
				break;

			case Event.BLOCK_SWAPPED:
				playSoundFX(R.raw.block_move);
				break;

			case Event.BLOCK_LOCKED:
				if (e.getX() == selectedX && e.getY() == selectedY)
				{
					// Locking the block under the cursor releases the selection lock.
					selectionLocked = false;
				}
				break;

			case Event.CHAIN_GREW:
				// The event's x is used as the chain count. Chain 5 plays score_chain_03, and
				// anything from 11 up plays score_chain_09, the last of the nine loaded.
				playSoundFX(R.raw.score_chain_01 + Math.min(8, e.getX() - 3));
				break;

			case Event.CHAIN_STOPPED:
				playSoundFX(R.raw.combo_done);
				break;

			case Event.ACHIEVEMENT:
				// The event's x carries the achievement id.
				displayAchievement(e.getX());
				break;
			}
		}
		board.resetEventQueue();
	}

	/**
	 * Shows the prefix, the achievement text and the suffix in one short toast.
	 */
	private void displayAchievement(int achievement) {
		Context context = getContext();
		StringBuilder toastText = new StringBuilder();
		toastText.append(context.getString(R.string.achievement_prefix));
		toastText.append(Achievements.getAchievementText(context, achievement));
		toastText.append(context.getString(R.string.achievement_suffix));
		Toast toast = Toast.makeText(context, toastText.toString(), Toast.LENGTH_SHORT);
		toast.show();
	}

	private void updateOffsets() {
		float per = board.getRisePercent();
		// The board scrolls up as it rises: at 0.4 the offset is -20 px. NEW_ROW_ADDED resets it
		// to 0 when a full row completes.
		yOffset = -(int) (BLOCK_SIZE * per);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Becoming visible restarts only the music. The game stays paused until resume is called.
		if (visibility == VISIBLE)
		{
			if (backgroundMusicVolume > 0f)
			{
				backgroundPlayer.start();
			}
		}
		else
		{
			if (backgroundPlayer.isPlaying())
			{
				backgroundPlayer.pause();
			}
			pause();
		}
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The view leaves its window when the activity is destroyed, so the players go with it.
		backgroundPlayer.release();
		// Released players cannot be restarted afterwards.
		for (int i = 0; i < soundPlayers.size(); i++)
		{
			soundPlayers.valueAt(i).release();
		}
		super.onDetachedFromWindow();
	}
}
