/*
 * Runs the game's activity under Robolectric with native graphics and drives it the way a user and
 * the host would: touches, d-pad keys, menu picks, dialog buttons and lifecycle steps. Each frame
 * idles the main looper for 50 ms and then draws the window. A test can start from a known
 * position by writing a board from BoardTest.board into the app's save file before startup.
 * Results are read back from the board, Stats, prefs, dialogs, toasts, the MediaPlayer and
 * Vibrator shadows, and drawn pixels. Most tests use the lite activity; one also starts the pro
 * one.
 */
package com.solvino.jelix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvino.jelix.engine.Achievements;
import com.solvino.jelix.engine.Block;
import com.solvino.jelix.engine.Board;
import com.solvino.jelix.engine.BoardTest;
import com.solvino.jelix.engine.Stats;
import com.solvino.jelix.lite.R;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JelixMainTest {
	static final Class<com.solvino.jelix.lite.JelixMain> LITE = com.solvino.jelix.lite.JelixMain.class;
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	/** Blocks that never join: each has one pipe, in a corner that no neighbour shares. */
	static final String[] STILL = { "11 11 11 11 11 11", "11 11 11 11 11 11", "11 11 11 11 11 11",
			"11 11 11 11 11 11", "11 11 11 11 11 11" };

	/** A blue block falls onto two others; column 5 reaches the top row. */
	static final String[] CHAIN = { "4f .. .. .. .. 3f", ".. .. .. .. .. 4f", ".. .. .. .. .. 3f",
			".. .. .. .. .. 4f", ".. .. .. .. .. 3f", ".. .. .. .. .. 4f", ".. .. 1f .. .. 3f",
			".. .. .. .. .. 4f", "1f 1f .. 2f .. 3f" };

	/** Column 0 reaches the top row. */
	static final String[] TOWER = { "11 .. .. .. .. ..", "21 .. .. .. .. ..", "11 .. .. .. .. ..",
			"21 .. .. .. .. ..", "11 .. .. .. .. ..", "21 .. .. .. .. ..", "11 .. .. .. .. ..",
			"21 .. .. .. .. ..", "11 .. .. .. .. .." };

	@Before
	public void giveMediaInfo() {
		// The host's media decoder: without media info Robolectric's MediaPlayer.create gives null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static JelixMain start(Class<? extends JelixMain> app) {
		// setup() takes the activity through create, start and resume, and a first layout, so
		// views have sizes when the test begins.
		return Robolectric.buildActivity(app).setup().get();
	}

	/** Starts the lite app and closes its first-run tutorial, so the game runs. */
	static JelixMain play() {
		JelixMain main = start(LITE);
		// On a first run the tutorial dialog is on top; dismissing it leaves the game running.
		ShadowDialog.getLatestDialog().dismiss();
		return main;
	}

	/** Plays on a board of the test's, saved where the app reads its save; empty rows on top. */
	static JelixMain play(String... rows) throws Exception {
		String[] all = new String[9];
		for (int y = 0; y < 9; y++) {
			// Rows are padded to nine from the top. With three given rows, rows 0 to 5 are empty
			// and row 6 gets rows[0].
			all[y] = y < 9 - rows.length ? ".. .. .. .. .. .." : rows[y - 9 + rows.length];
		}
		// Mode 0 overwrites the file privately. Stats is written before the board, the order the
		// app is expected to read them in.
		FileOutputStream file = RuntimeEnvironment.getApplication().openFileOutput("jelix-save", 0);
		try (ObjectOutputStream out = new ObjectOutputStream(file)) {
			out.writeObject(new Stats());
			out.writeObject(BoardTest.board(all));
		}
		return play();
	}

	/** The host's part: lets 50 ms pass and draws the window, which advances the game. */
	static Bitmap frame(JelixMain main) {
		// idleFor advances the main looper and SystemClock together, so the game sees 50 ms pass
		// before the draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		View decor = main.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so pixel coordinates are window coordinates.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Frames until the game's clock has run on by the given time, or the game is over. */
	static void playFor(JelixMain main, long ms) {
		Stats stats = main.boardView.getBoard().getGameStats();
		// The loop also stops at game over, which lets a test run to the end of a game without
		// giving an exact time.
		for (long end = time(main) + ms; time(main) < end && !stats.isGameOver();) {
			frame(main);
		}
	}

	static void frames(JelixMain main, int count) {
		for (int i = 0; i < count; i++) {
			frame(main);
		}
	}

	/** Touches the centre of a cell. */
	static void touch(JelixMain main, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// A cell (x, y) has its centre at (x × 50 + 25, y × 50 + 50); for example (3, 0) maps to
		// (175, 50), where drawingTheBoard finds the cursor.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * 50 + 25, y * 50 + 50, 0));
	}

	static void drag(JelixMain main, int x0, int y0, int x1, int y1) {
		touch(main, MotionEvent.ACTION_DOWN, x0, y0);
		touch(main, MotionEvent.ACTION_MOVE, x1, y1);
		touch(main, MotionEvent.ACTION_UP, x1, y1);
	}

	static void keys(JelixMain main, int code, int times) {
		for (int i = 0; i < times; i++) {
			// Each press sends a down event followed by an up event.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	/** Opens the options menu, picks the item with the title, and closes the menu. */
	static Dialog menu(JelixMain main, String title) {
		main.openOptionsMenu();
		Menu menu = shadowOf(main).getOptionsMenu();
		// Every item whose title matches is selected, not only the first.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				main.onOptionsItemSelected(menu.getItem(i));
			}
		}
		main.closeOptionsMenu();
		// Idling the looper runs posted work, so the chosen dialog is showing before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	static Dialog show(JelixMain main, int id) {
		main.showDialog(id);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	static boolean shows(Dialog d, String text) {
		ArrayList<View> found = new ArrayList<>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return d.isShowing() && !found.isEmpty();
	}

	static long time(JelixMain main) {
		return main.boardView.getBoard().getGameStats().getTotalTimeMsecs();
	}

	static long score(JelixMain main) {
		return main.boardView.getBoard().getGameStats().getScore();
	}

	static Object field(JelixMain main, String name) throws Exception {
		Field f = BoardView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(main.boardView);
	}

	@SuppressWarnings("unchecked")
	static MediaPlayer sound(JelixMain main, int raw) throws Exception {
		return ((SparseArray<MediaPlayer>) field(main, "soundPlayers")).get(raw);
	}

	static boolean played(MediaPlayer player) {
		// Any state other than PREPARED counts as played, so a sound that started and has since
		// stopped or completed still counts.
		return shadowOf(player).getState() != ShadowMediaPlayer.State.PREPARED;
	}

	static Vibrator vibrator(JelixMain main) {
		return (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
	}

	static void assertPixel(int expected, Bitmap frame, int x, int y) {
		int actual = frame.getPixel(x, y);
		String message = String.format("pixel %d,%d is %06x, not %06x", x, y, actual & 0xffffff, expected & 0xffffff);
		// Each of the red, green and blue channels may differ from the expected colour by up to 8.
		assertTrue(message, Math.abs(Color.red(actual) - Color.red(expected)) < 9
				&& Math.abs(Color.green(actual) - Color.green(expected)) < 9
				&& Math.abs(Color.blue(actual) - Color.blue(expected)) < 9);
	}

	/**
	 * Looks for an exact colour match in the rectangle; right and bottom are exclusive.
	 */
	static boolean anyPixel(Bitmap frame, int left, int right, int top, int bottom, int colour) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (frame.getPixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void liteFirstStart() {
		JelixMain main = start(LITE);
		Board board = main.boardView.getBoard();
		assertEquals(6, board.getWidth());
		assertEquals(9, board.getHeight());
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 9; y++) {
				// On a fresh start rows 0 to 3 are empty and rows 4 to 8 hold blocks.
				assertEquals(y < 4, board.getBlock(x, y).isEmpty());
			}
		}
		assertTrue(main.getPrefs().getFirstRunDate() > 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void proHasNoTrial() {
		JelixMain pro = start(com.solvino.jelix.pro.JelixMain.class);
		Dialog newGame = show(pro, R.layout.new_game);
		assertEquals(View.GONE, newGame.findViewById(R.new_game.trial_version).getVisibility());
		assertEquals("New Game", text(newGame, R.new_game.new_button));
		newGame.dismiss();
		Dialog about = show(pro, R.layout.about);
		assertEquals(View.GONE, about.findViewById(R.about.trial_version).getVisibility());
		assertEquals("1.0", text(about, R.about.version_field));

		JelixMain lite = start(LITE);
		// The lite build shows a 60-day trial on a fresh start.
		assertEquals("Trial version, 60 days -- Buy now", text(show(lite, R.layout.new_game), R.new_game.trial_version));
	}

	@Test
	public void saveAndRestore() throws Exception {
		ActivityController<com.solvino.jelix.lite.JelixMain> first = Robolectric.buildActivity(LITE).setup();
		JelixMain main = first.get();
		ShadowDialog.getLatestDialog().dismiss();
		// The first game's clock after this drag and 20 frames becomes bestTime. Its 50 points tie
		// the later game's score, and the best-game view is later expected to show this game's
		// time.
		drag(main, 0, 3, 0, 2);
		frames(main, 20);
		long bestTime = time(main);
		menu(main, "New Game").findViewById(R.new_game.new_button).performClick();
		drag(main, 1, 3, 1, 2);
		frames(main, 10);
		Board board = main.boardView.getBoard();
		MediaPlayer music = (MediaPlayer) field(main, "backgroundPlayer");
		MediaPlayer swap = sound(main, R.raw.block_move);
		// Destroying the activity must release both players, which puts them in the END state.
		first.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(swap).getState());

		// This start restores from the save written while the first activity closed.
		JelixMain again = start(LITE);
		Board restored = again.boardView.getBoard();
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 9; y++) {
				assertEquals(board.getBlock(x, y).getColor(), restored.getBlock(x, y).getColor());
				assertEquals(board.getBlock(x, y).getPipes(), restored.getBlock(x, y).getPipes());
			}
		}
		assertEquals(50, score(again));
		assertEquals(board.getGameStats().getTotalTimeMsecs(), time(again));
		// A restored game starts behind a Paused dialog.
		assertTrue(shows(ShadowDialog.getLatestDialog(), "Paused"));
		View best = menu(again, "New Game").findViewById(R.new_game.best_game);
		assertEquals("50", text(best, R.stats.score));
		StringBuilder time = new StringBuilder();
		com.solvino.jelix.engine.Util.appendTime(time, bestTime);
		assertEquals(time.toString(), text(best, R.stats.time));

		try (FileOutputStream file = RuntimeEnvironment.getApplication().openFileOutput("jelix-save", 0)) {
			// A file that cannot be read as a save must give a fresh game: score 0 and the same
			// empty row 3 as on first start.
			file.write("not a save".getBytes());
		}
		JelixMain fresh = start(LITE);
		assertEquals(0, score(fresh));
		assertTrue(fresh.boardView.getBoard().getBlock(0, 3).isEmpty());
	}

	@Test
	public void playByTouch() throws Exception {
		JelixMain main = play(STILL);
		Board board = main.boardView.getBoard();
		Block block = board.getBlock(0, 4);
		// STILL fills rows 4 to 8. The block at (0, 4) swaps right twice and then down once,
		// ending at (2, 5).
		drag(main, 0, 4, 2, 5);
		assertSame("sideways first, then down", block, board.getBlock(2, 5));
		frames(main, 10);
		drag(main, 2, 5, 2, 3);
		// From (2, 5) the block moves up to (2, 4). The next move into the empty (2, 3) is
		// refused, which ends the drag.
		assertSame("the refused swap into empty space stops the drag", block, board.getBlock(2, 4));
		frames(main, 10);
		// Right after this drag in the empty rows, the score is 50 and the blocks stand one row
		// higher, as with a row added for points.
		drag(main, 3, 2, 3, 1);
		assertEquals(50, score(main));
		assertSame("a new row pushes the blocks up", block, board.getBlock(2, 3));
	}

	@Test
	public void playByDpad() throws Exception {
		JelixMain main = play(STILL);
		Board board = main.boardView.getBoard();
		// Nine presses end on column 5, so the cursor stops at the right edge of the six columns.
		keys(main, KeyEvent.KEYCODE_DPAD_RIGHT, 9);
		keys(main, KeyEvent.KEYCODE_DPAD_CENTER, 1);
		// The centre key did not lock the empty cell (5, 0), so the cursor moves down freely.
		keys(main, KeyEvent.KEYCODE_DPAD_DOWN, 4);
		Block block = board.getBlock(5, 4);
		// The centre key locks the block under the cursor, and the d-pad then swaps that block
		// with the cursor following it.
		keys(main, KeyEvent.KEYCODE_DPAD_CENTER, 1);
		keys(main, KeyEvent.KEYCODE_DPAD_LEFT, 2);
		assertSame("the locked block swaps left twice, the cursor following it", block, board.getBlock(3, 4));
		// A second centre press releases the block, so the next left press moves only the cursor.
		keys(main, KeyEvent.KEYCODE_DPAD_CENTER, 1);
		keys(main, KeyEvent.KEYCODE_DPAD_LEFT, 1);
		assertSame(block, board.getBlock(3, 4));
	}

	@Test
	public void gameOverOpensTheNewGameDialogOnce() throws Exception {
		JelixMain main = play(TOWER);
		// TOWER has a block in the top row, so the 15 s countdown runs: still alive at 14.8 s and
		// over by 15.1 s.
		playFor(main, 14800);
		assertFalse(main.boardView.getBoard().getGameStats().isGameOver());
		playFor(main, 300);
		assertTrue(main.boardView.getBoard().getGameStats().isGameOver());
		// The New Game dialog opens on the frame after the game ends.
		frame(main);
		Dialog newGame = ShadowDialog.getLatestDialog();
		assertTrue(newGame.isShowing());
		assertNotNull(newGame.findViewById(R.new_game.new_button));
		newGame.dismiss();
		frames(main, 10);
		// Ten frames after dismissal no dialog shows again, so the end of the game opens it only
		// once.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void drawingTheBoard() throws Exception {
		JelixMain main = play(CHAIN);
		Board board = main.boardView.getBoard();
		// Frames run until the falling blue block joins the chain in the bottom row, which locks
		// (2, 8).
		while (!board.getBlock(2, 8).isLocked()) {
			frame(main);
		}
		frames(main, 30);
		Bitmap frame = frame(main);
		assertPixel(Color.rgb(30, 170, 40), frame, 160, 450); // a green block
		assertPixel(Color.rgb(20, 45, 127), frame, 60, 450); // a locked blue one
		assertPixel(Color.rgb(40, 90, 255), frame, 56, 415); // where their pipes meet
		assertPixel(Color.rgb(61, 255, 66), frame, 25, 450); // the fill line
		// The score is drawn in white and the countdown in red, both in the 8 to 22 px band above
		// the board.
		assertTrue("the score", anyPixel(frame, 5, 60, 8, 22, Color.WHITE));
		assertTrue("death in 15s", anyPixel(frame, 210, 300, 8, 22, Color.RED));
		keys(main, KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		assertPixel(Color.WHITE, frame(main), 175, 50); // the cursor on (3, 0)
		// A down without an up keeps the drag open, so its trail and the locked cursor are drawn.
		touch(main, MotionEvent.ACTION_DOWN, 3, 8);
		touch(main, MotionEvent.ACTION_MOVE, 4, 8);
		frame = frame(main);
		assertPixel(Color.rgb(120, 100, 255), frame, 200, 450); // the drag trail
		assertPixel(Color.rgb(255, 230, 0), frame, 225, 443); // the locked cursor
		// Frames run until the countdown marks block (0, 8) with death timer 1, when it is drawn
		// white.
		while (board.getBlock(0, 8).getDeathTimer() != 1) {
			frame = frame(main);
		}
		assertPixel(Color.WHITE, frame, 10, 450); // a dying block
	}

	@Test
	public void achievementsAreToastedScoredAndListed() throws Exception {
		// These rows fill rows 6 to 8. The four single-pipe blocks meet at one point and clear the
		// board.
		JelixMain main = play(".. 24 .. .. .. ..", "28 .. .. .. .. ..", "21 22 .. .. .. ..");
		frames(main, 100);
		assertTrue(ShadowToast.showedToast("Achievement: Treasure Map!"));
		assertTrue(ShadowToast.showedToast("Achievement: All Gone!"));
		// A chain of four gives 50 points, and each of the two achievements adds 1000.
		assertEquals("a chain of 4 and two bonuses", 50 + 1000 + 1000, score(main));

		ListView list = (ListView) menu(main, "Achievements").findViewById(R.achievements.list);
		BaseAdapter adapter = (BaseAdapter) list.getAdapter();
		// The list has one row for each of the ten achievements.
		assertEquals(10, adapter.getCount());
		View row = adapter.getView(Achievements.TREASURE_MAP, null, list);
		assertEquals("Treasure Map", text(row, R.achievement_item.name));
		assertEquals(View.VISIBLE, row.findViewById(R.achievement_item.current).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.achievement_item.lifetime).getVisibility());
		// Passing the previous row as the recycled view checks that an unearned achievement hides
		// both marks.
		row = adapter.getView(Achievements.IRON_MAN, row, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.achievement_item.current).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.achievement_item.lifetime).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		// A new game clears the current-game mark but keeps the lifetime mark.
		menu(main, "New Game").findViewById(R.new_game.new_button).performClick();
		row = adapter.getView(Achievements.TREASURE_MAP, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.achievement_item.current).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.achievement_item.lifetime).getVisibility());
	}

	@Test
	public void newGameDialogKeepsTheBetterGame() throws Exception {
		JelixMain main = play();
		drag(main, 0, 3, 0, 2);
		frames(main, 20);
		Dialog d = menu(main, "New Game");
		View last = d.findViewById(R.new_game.last_game);
		View best = d.findViewById(R.new_game.best_game);
		assertEquals("50", text(last, R.stats.score));
		assertEquals("none", text(last, R.stats.achievement_list));
		// Setting an empty span on the "none" text would log under this tag; the log must stay
		// empty.
		assertTrue("no zero-length span", ShadowLog.getLogsForTag("SpannableStringBuilder").isEmpty());
		assertEquals("0", text(best, R.stats.score));
		Board finished = main.boardView.getBoard();
		d.findViewById(R.new_game.new_button).performClick();
		assertFalse(d.isShowing());
		assertNotSame(finished, main.boardView.getBoard());
		assertEquals(0, score(main));

		// The button on the already dismissed dialog starts another game. onPrepareDialog then
		// refreshes the views: the last game now shows 0 and the best keeps 50.
		d.findViewById(R.new_game.new_button).performClick();
		main.onPrepareDialog(R.layout.new_game, d);
		assertEquals("0", text(last, R.stats.score));
		assertEquals("the better game stays the best", "50", text(best, R.stats.score));

		d.findViewById(R.new_game.tutorial_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void trialDaysAndExpiry() throws Exception {
		JelixMain main = play();
		long now = System.currentTimeMillis();
		// First run 60 days minus 36 h ago leaves 1.5 days, shown as 2; 12 h later leaves 0.5
		// days, shown as 1. Part days round up.
		main.getPrefs().setFirstRunDate(now - 60 * DAY + 36 * 60 * 60 * 1000L);
		Dialog about = menu(main, "About");
		assertEquals("1.0", text(about, R.about.version_field));
		assertEquals("Trial version, 2 days -- Buy now", text(about, R.about.trial_version));
		main.getPrefs().setFirstRunDate(now - 60 * DAY + 12 * 60 * 60 * 1000L);
		main.onPrepareDialog(R.layout.about, about);
		TextView trial = (TextView) about.findViewById(R.about.trial_version);
		assertEquals("Trial version, 1 day -- Buy now", trial.getText().toString());
		Spanned link = (Spanned) trial.getText();
		// The trial text carries a clickable span that opens the market search.
		link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(trial);
		assertEquals("market://search?q=Jelix", shadowOf(main).getNextStartedActivity().getDataString());
		about.dismiss();

		// After 61 days the trial has expired: the tutorial is hidden and the button buys instead
		// of starting a game.
		main.getPrefs().setFirstRunDate(now - 61 * DAY);
		Dialog d = menu(main, "New Game");
		assertEquals("Your trial version has expired", text(d, R.new_game.trial_version));
		assertEquals(View.GONE, d.findViewById(R.new_game.tutorial_button).getVisibility());
		assertEquals("Buy now", text(d, R.new_game.new_button));
		Board board = main.boardView.getBoard();
		d.findViewById(R.new_game.new_button).performClick();
		assertEquals("market://search?q=Jelix", shadowOf(main).getNextStartedActivity().getDataString());
		assertSame("no new game after the trial", board, main.boardView.getBoard());
	}

	@Test
	public void preferencesAreStoredAndApplied() throws Exception {
		JelixMain main = play();
		Dialog d = menu(main, "Preferences");
		MediaPlayer music = (MediaPlayer) field(main, "backgroundPlayer");
		MediaPlayer sample = sound(main, R.raw.block_move);
		assertFalse(music.isPlaying());
		// Sound starts off. Turning it on starts the music and plays the effect sample.
		d.findViewById(R.preferences.sound_toggle).performClick();
		assertTrue(main.getPrefs().getAllowSound());
		assertTrue(music.isPlaying());
		assertTrue(sample.isPlaying());

		((SeekBar) d.findViewById(R.preferences.sound_effects_seek)).setProgress(40);
		assertEquals(40, main.getPrefs().getSoundEffectLevel());
		// Effect level 40 sets the sample's volume to 0.4.
		assertEquals(0.4f, shadowOf(sample).getLeftVolume(), 0.001f);
		((SeekBar) d.findViewById(R.preferences.sound_background_seek)).setProgress(0);
		assertEquals(0, main.getPrefs().getBackgroundMusicLevel());
		// Music level 0 stops the music even with sound on.
		assertFalse(music.isPlaying());

		View vibrate = d.findViewById(R.preferences.vibrate_toggle);
		vibrate.performClick();
		assertFalse(main.getPrefs().getAllowVibrate());
		assertEquals(0, shadowOf(vibrator(main)).getMilliseconds());
		vibrate.performClick();
		// Turning vibration off gives no buzz, and turning it on again gives a 150 ms buzz.
		assertEquals("a buzz when vibration is switched on", 150, shadowOf(vibrator(main)).getMilliseconds());
	}

	@Test
	public void tutorialPagesAndStartsANewGame() {
		JelixMain main = start(LITE);
		TutorialDialog tutorial = (TutorialDialog) ShadowDialog.getLatestDialog();
		FrameLayout frames = (FrameLayout) tutorial.findViewById(R.tutorial.frame_holder);
		Button prev = (Button) tutorial.findViewById(R.tutorial.prev_button);
		Button next = (Button) tutorial.findViewById(R.tutorial.next_button);
		// The first tutorial page embeds the sound toggle from the preferences layout.
		assertNotNull(frames.getChildAt(0).findViewById(R.preferences.sound_toggle));
		assertEquals(View.VISIBLE, frames.getChildAt(0).getVisibility());
		assertFalse(prev.isEnabled());
		int last = frames.getChildCount() - 1;
		// It takes count − 1 next clicks to reach the last page, which disables next and hides
		// page 0.
		for (int i = 0; i < last; i++) {
			next.performClick();
		}
		assertFalse(next.isEnabled());
		assertEquals(View.VISIBLE, frames.getChildAt(last).getVisibility());
		assertEquals(View.INVISIBLE, frames.getChildAt(0).getVisibility());
		prev.performClick();
		assertEquals(View.VISIBLE, frames.getChildAt(last - 1).getVisibility());
		assertTrue(next.isEnabled());

		Board board = main.boardView.getBoard();
		tutorial.findViewById(R.tutorial.new_button).performClick();
		assertFalse(tutorial.isShowing());
		assertNotSame(board, main.boardView.getBoard());

		menu(main, "New Game").findViewById(R.new_game.tutorial_button).performClick();
		// Reopening the tutorial resets it to its first page with prev disabled.
		main.onPrepareDialog(R.layout.tutorial, tutorial);
		assertTrue(tutorial.isShowing());
		assertEquals(View.VISIBLE, frames.getChildAt(0).getVisibility());
		assertFalse(prev.isEnabled());
	}

	@Test
	public void pauseAndResume() throws Exception {
		ActivityController<com.solvino.jelix.lite.JelixMain> controller = Robolectric.buildActivity(LITE).setup();
		JelixMain main = controller.get();
		ShadowDialog.getLatestDialog().dismiss();
		// Resuming puts up the Paused dialog, and the game clock stays still while it shows.
		controller.pause().resume();
		Dialog paused = ShadowDialog.getLatestDialog();
		assertTrue(shows(paused, "Paused"));
		long time = time(main);
		frames(main, 10);
		assertEquals(time, time(main));
		long now = SystemClock.uptimeMillis();
		// A touch on the Paused dialog dismisses it, and the clock runs again.
		paused.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(paused.isShowing());
		frames(main, 10);
		assertTrue(time(main) > time);

		main.openOptionsMenu();
		time = time(main);
		frames(main, 10);
		// The clock also stops while the options menu is open and while the About dialog is
		// showing.
		assertEquals("the open menu pauses", time, time(main));
		main.closeOptionsMenu();
		frames(main, 10);
		assertTrue(time(main) > time);
		time = time(main);
		menu(main, "About");
		frames(main, 10);
		assertEquals("the About dialog took over", time, time(main));
		ShadowDialog.getLatestDialog().dismiss();

		main.getPrefs().setAllowSound(true);
		MediaPlayer music = (MediaPlayer) field(main, "backgroundPlayer");
		assertTrue(music.isPlaying());
		// Hiding the window pauses the clock and stops the music.
		main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
		time = time(main);
		frames(main, 10);
		assertEquals(time, time(main));
		assertFalse(music.isPlaying());
	}

	@Test
	public void soundsInPlay() throws Exception {
		JelixMain main = play(CHAIN);
		// Music level 0 with sound on lets effects play without background music.
		main.getPrefs().setBackgroundMusicLevel(0);
		main.getPrefs().setAllowSound(true);
		keys(main, KeyEvent.KEYCODE_DPAD_RIGHT, 6);
		keys(main, KeyEvent.KEYCODE_DPAD_DOWN, 7);
		// 300 frames give 15 s of play for the chain and the countdown to make their sounds.
		frames(main, 300);
		assertTrue("drop warning", played(sound(main, R.raw.drop_warning)));
		// A chain of three plays only the first chain sound.
		assertTrue("a chain of 3", played(sound(main, R.raw.score_chain_01)));
		assertFalse(played(sound(main, R.raw.score_chain_02)));
		assertTrue("chain done", played(sound(main, R.raw.combo_done)));
		MediaPlayer swap = sound(main, R.raw.block_move);
		drag(main, 3, 8, 2, 8);
		frame(main);
		assertTrue(swap.isPlaying());
		frames(main, 10);
		// At effect level 0 a swap plays no sound.
		main.getPrefs().setSoundEffectLevel(0);
		drag(main, 2, 8, 1, 8);
		frame(main);
		assertFalse("silent at level 0", swap.isPlaying());
	}

	@Test
	public void vibrationDuringTheDeathCountdown() throws Exception {
		JelixMain main = play(TOWER);
		// With vibration off, 3 s of countdown give no buzz. Switching it on gives the 150 ms
		// buzz, and 2 s more of countdown record a 200 ms vibration.
		main.getPrefs().setAllowVibrate(false);
		playFor(main, 3000);
		assertEquals(0, shadowOf(vibrator(main)).getMilliseconds());
		main.getPrefs().setAllowVibrate(true);
		assertEquals(150, shadowOf(vibrator(main)).getMilliseconds());
		playFor(main, 2000);
		assertEquals(200, shadowOf(vibrator(main)).getMilliseconds());
	}
}
