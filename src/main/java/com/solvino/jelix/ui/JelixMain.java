/*
 * Runs the game's single screen. It restores the best-score record and the board from a private
 * file, starts a new board when none loads, and writes both back on each pause in the order they
 * are read. Play is paused while the options menu or a dialog is up. Dialogs are managed by the
 * activity under their layout ids: each is built once in onCreateDialog and refilled in
 * onPrepareDialog before each showing. PausingDialog reports opening and closing through
 * setActiveDialog, which pauses or resumes the board.
 */
package com.solvino.jelix.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solvino.jelix.engine.Achievements;
import com.solvino.jelix.engine.Board;
import com.solvino.jelix.engine.Stats;
import com.solvino.jelix.engine.Util;
import com.solvino.jelix.lite.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class JelixMain extends Activity {
	/**
	 * Name of the app-private file that holds the serialized best-score Stats followed by the
	 * Board; onCreate and onPause must keep that same order.
	 */
	private final static String SAVE_FILE = "jelix-save";

	/**
	 * Options menu ids run consecutively from Menu.FIRST, and onOptionsItemSelected maps each one
	 * to a dialog.
	 */
	private static final int MENU_NEW_GAME = Menu.FIRST;
	private static final int MENU_SETTINGS = Menu.FIRST + 1;
	private static final int MENU_ABOUT = Menu.FIRST + 2;
	private static final int MENU_ACHIEVEMENTS = Menu.FIRST + 3;

	private static final String TAG = JelixMain.class.getName();

	BoardView boardView;

	/**
	 * The dialog now on screen, or null when none is. onResume and onOptionsMenuClosed check it so
	 * the board is not resumed, and no second dialog is opened, while one is up.
	 */
	Dialog activeDialog = null;
	Preferences prefs = null;
	/**
	 * Record of the best game, which also gathers all-time achievements; stats below is the
	 * current board's own record.
	 */
	private Stats bestScore;
	private Stats stats;
	/**
	 * Decides whether the trial text and buy-now path appear. Android builds activities through
	 * the no-argument constructor, which passes true.
	 */
	private final boolean isDemoVersion;

	public JelixMain() {
		this(true);
	}

	public JelixMain(boolean demo) {
		isDemoVersion = demo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, which is why these calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		boardView = (BoardView) findViewById(R.main.board);

		// The save file holds bestScore and then the Board. A missing file means there is no saved
		// game and is silently ignored; other read errors are logged, and the code falls through
		// to a fresh board.
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(openFileInput(SAVE_FILE));
			bestScore = (Stats) in.readObject();
			Board board = (Board) in.readObject();
			boardView.setBoard(board);
			stats = board.getGameStats();
		} catch (FileNotFoundException e) {
			// No save file present.
		} catch (StreamCorruptedException e) {
			Util.log(TAG, "Error loading", e);
		} catch (IOException e) {
			Util.log(TAG, "Error loading", e);
		} catch (ClassNotFoundException e) {
			Util.log(TAG, "Error loading", e);
		} finally {
			Util.close(in);
		}
		// Covers three cases: no save file, a failed read, or a file whose bestScore was read but
		// whose board was not.
		if (boardView.getBoard() == null) {
			createNewGame();
		}
		// On a first run createNewGame copies the still-null stats into bestScore, so an empty
		// record is made here instead.
		if (bestScore == null) {
			bestScore = new Stats();
		}
		// prefs must exist before updateFirstRunDate reads it.
		prefs = new Preferences(this);
		updatePreferences(prefs);
		updateFirstRunDate();
	}

	public void updatePreferences(Preferences prefs) {
		boardView.updatePreferences(prefs);
	}

	/** If this is the first run, initialize run date */
	private void updateFirstRunDate() {
		long curTime = System.currentTimeMillis();
		// A stored date of 0 means no earlier run. Storing the current time also starts the trial
		// clock used by getRemainingDemoTime, and the tutorial is shown only on that run.
		if (prefs.getFirstRunDate() == 0) {
			prefs.setFirstRunDate(curTime);
			showDialog(R.layout.tutorial);
		}
	}

	/**
	 * Before the board is replaced, the finished game's stats become bestScore when there is no
	 * record yet or they compare higher. They carry over the old record's all-time achievements so
	 * none are lost. A fresh board of the view's size then supplies the new current stats.
	 */
	public void createNewGame() {
		if (bestScore == null) {
			bestScore = stats;
		} else if (stats != null && stats.compareTo(bestScore) > 0) {
			stats.addAllTimeAchievements(bestScore.getAllTimeAchievements());
			bestScore = stats;
		}

		Board board = new Board(BoardView.WIDTH, BoardView.HEIGHT);
		board.fillBoard(4);
		boardView.setBoard(board);
		stats = board.getGameStats();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back to the app stops on a dialog unless one is already up. That is the new-game
		// summary if the game ended, otherwise the tap-to-dismiss paused screen.
		if (activeDialog == null) {
			if (stats.isGameOver()) {
				showDialog(R.layout.new_game);
			} else {
				showDialog(R.layout.paused);
			}
		}
	}

	public Preferences getPrefs() {
		return prefs;
	}

	/**
	 * Control the displayed dialog. Calling this method is done because we can
	 * interact with only one dialog at a time and also because being in dialog
	 * means the game needs paused.
	 */
	public void setActiveDialog(Dialog d) {
		activeDialog = d;
		if (d == null) {
			boardView.resume();
		} else {
			boardView.pause();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		boardView.pause();

		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(openFileOutput(SAVE_FILE, MODE_PRIVATE));
			// The current game's all-time achievements are merged into bestScore before writing,
			// so they are kept even if this game never beats the record. A write error is only
			// logged.
			bestScore.addAllTimeAchievements(stats.getAllTimeAchievements());
			out.writeObject(bestScore);
			out.writeObject(boardView.getBoard());
		} catch (FileNotFoundException e) {
			Util.log(TAG, "Error Saving", e);
		} catch (IOException e) {
			Util.log(TAG, "Error Saving", e);
		} finally {
			Util.close(out);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_NEW_GAME, 0, R.string.new_game).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, MENU_SETTINGS, 0, R.string.preferences).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_ACHIEVEMENTS, 0, R.string.achievements).setIcon(
				android.R.drawable.ic_menu_compass);
		return res;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);
		// Opening the menu pauses play; onOptionsMenuClosed resumes it unless a dialog has taken
		// over.
		boardView.pause();
		return res;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		if (activeDialog == null) {
			boardView.resume();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		// Each item shows a managed dialog whose id is its layout resource, and returns true to
		// mark the item handled.
		switch (item.getItemId()) {
		case MENU_NEW_GAME:
			res = true;
			showDialog(R.layout.new_game);
			break;
		case MENU_SETTINGS:
			res = true;
			showDialog(R.layout.preferences);
			break;
		case MENU_ABOUT:
			res = true;
			showDialog(R.layout.about);
			break;
		case MENU_ACHIEVEMENTS:
			res = true;
			showDialog(R.layout.achievements);
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		// Runs before every showing of a managed dialog, while onCreateDialog runs once per id.
		// Content that changes between games is therefore refreshed here.
		switch (id) {
		case R.layout.about:
			fillAboutView(d.findViewById(R.about.root_layout));
			break;
		case R.layout.achievements:
			fillAchievementsView((ListView) d.findViewById(R.achievements.list));
			break;
		case R.layout.new_game:
			fillNewGameView(d.findViewById(R.new_game.root_layout));
			break;
		case R.layout.preferences:
			prefs.preparePreferencesView(d.findViewById(R.preferences.parent_layout));
			break;
		case R.layout.tutorial:
			TutorialDialog td = (TutorialDialog) d;
			// The tutorial starts again at its first frame each time it is shown.
			td.updateVisibleFrame(0);
			break;
		default:
		}
	}

	private void fillNewGameView(View v) {
		// The last and best games share one stats layout. If either is null, fillStatsView returns
		// at once and that section keeps whatever it showed before.
		fillStatsView(stats, v.findViewById(R.new_game.last_game));
		fillStatsView(bestScore, v.findViewById(R.new_game.best_game));
		TextView tv = (TextView) v.findViewById(R.new_game.trial_version);
		if (isDemoVersion) {
			tv.setVisibility(View.VISIBLE);
			setTrialVersionText(tv);
			tv.setPadding(10, 10, 10, 10);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	private void fillStatsView(Stats stats, View v) {
		if (stats == null)
			return;

		TextView tv;
		tv = (TextView) v.findViewById(R.stats.score);
		tv.setText(String.valueOf(stats.getScore()));
		tv = (TextView) v.findViewById(R.stats.time);
		StringBuilder sb = new StringBuilder();
		Util.appendTime(sb, stats.getTotalTimeMsecs());
		tv.setText(sb);

		// Lists the name of each achievement this Stats has earned, one per line, checking every
		// index.
		SpannableStringBuilder achieveList = new SpannableStringBuilder();
		int count = 0;
		int oldLen = achieveList.length();
		for (int i = 0; i < Achievements.NUM_ACHIEVEMENTS; ++i) {
			if (stats.checkAchievement(i)) {
				if (count > 0)
					achieveList.append("\n");
				achieveList.append(Achievements.getAchievementText(this, i));
				count++;
			}
		}
		// oldLen is 0, so every name is bold. The span is exclusive at both ends, so it is set only
		// over names: a zero-length one is refused, and "none" stays plain.
		if (count > 0)
			achieveList.setSpan(new StyleSpan(Typeface.BOLD), oldLen, achieveList
					.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// With nothing earned, the list reads the plain "none" string.
		if (count == 0) {
			achieveList.append(getString(R.string.none));
		}

		tv = (TextView) v.findViewById(R.stats.achievement_list);
		tv.setText(achieveList);
	}

	private void fillAchievementsView(ListView list) {
		// The adapter reads stats and bestScore inside getView, so a data-change notice is enough
		// to redraw current values.
		BaseAdapter adapter = (BaseAdapter) list.getAdapter();
		adapter.notifyDataSetChanged();
	}

	private void setTrialVersionText(TextView tv) {
		// remaining is in milliseconds; 0 or below shows the expired text.
		long remaining = prefs.getRemainingDemoTime();
		if (remaining > 0) {
			SpannableStringBuilder msg = new SpannableStringBuilder();
			msg.append(getString(R.string.trial_version));
			// Whole days are rounded up. With 1.5 days left this gives 1 + 1 = 2, and with 1 ms
			// left it gives 1, so it never reads 0 days.
			long days = remaining / (24 * 60 * 60 * 1000) + 1;
			msg.append(" " + days);
			msg.append(" " + (days == 1 ? getString(R.string.day) : getString(R.string.days)));
			msg.append(" -- ");
			// The clickable span covers only the buy-now words. LinkMovementMethod is what passes
			// taps on it to onClick.
			int oldLength = msg.length();
			msg.append(getString(R.string.buy_now));
			msg.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View v) {
					activateMarket();
				}
			}, oldLength, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setLinksClickable(true);
			tv.setMovementMethod(new LinkMovementMethod());
			tv.setText(msg);
		} else {
			tv.setText(getString(R.string.trial_version_expired));
		}
	}

	private void fillAboutView(View v) {
		TextView tv = (TextView) v.findViewById(R.about.version_field);
		PackageManager p = getPackageManager();
		try {
			// The lookup uses the application package. If it can't be found, "none" is shown.
			PackageInfo info = p.getPackageInfo(getPackageName(), 0);
			tv.setText(info.versionName);
		} catch (NameNotFoundException e) {
			tv.setText(R.string.none);
		}
		tv = (TextView) v.findViewById(R.about.trial_version);
		if (isDemoVersion) {
			tv.setVisibility(View.VISIBLE);
			setTrialVersionText(tv);
			tv.setPadding(10, 10, 10, 10);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
		// Dialogs are keyed by layout id. Ids without their own case, such as about and paused,
		// get a PausingDialog that shows that layout and closes on any touch.
		case R.layout.preferences:
			d = createPreferencesDialog();
			break;
		case R.layout.new_game:
			d = createNewGameDialog();
			break;
		case R.layout.achievements:
			d = createAchievementsDialog();
			break;
		case R.layout.tutorial:
			d = createTutorialDialog();
			break;
		default:
			d = new PausingDialog(this) {
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					dismiss();
					return true;
				}
			};
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(id);
		}
		return d;
	}

	private Dialog createPreferencesDialog() {
		Dialog d = new PausingDialog(this);
		d.setTitle(R.string.preferences);
		d.setContentView(R.layout.preferences);
		return d;
	}

	private void activateMarket() {
		// Create the URI from the app name
		Uri marketUri = Uri.parse("market://search?q=Jelix");

		// Create the intent with the above Uri
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// There is no market, so there is not much we can do here.
		}
	}

	private Dialog createNewGameDialog() {
		final PausingDialog d = new PausingDialog(this);
		d.setTitle(R.string.new_game);
		d.setContentView(R.layout.new_game);

		Button newGame = (Button) d.findViewById(R.new_game.new_button);
		Button tutorial = (Button) d.findViewById(R.new_game.tutorial_button);

		// The buy-or-play choice is made once, when this dialog is first created. When the trial
		// has run out, the tutorial button is hidden and the new-game button leads to the market.
		if (isDemoVersion && prefs.getRemainingDemoTime() < 0) {
			tutorial.setVisibility(View.GONE);
			newGame.setText(R.string.buy_now);
			newGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					activateMarket();
				}
			});
		} else {
			newGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					// dismiss has already cleared activeDialog and resumed the board before the
					// new board is set.
					createNewGame();
				}
			});
		}

		tutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss clears activeDialog, so it runs before the tutorial is shown rather than
				// after.
				d.dismiss();
				showDialog(R.layout.tutorial);
			}
		});
		return d;
	}

	private Dialog createAchievementsDialog() {
		PausingDialog d = new PausingDialog(this);
		d.setTitle(R.string.achievements);
		d.setContentView(R.layout.achievements);

		ListView lv = (ListView) d.findViewById(R.achievements.list);
		lv.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int i, View convertView, ViewGroup parent) {
				View res = convertView;
				// A recycled row is reused only if it is an achievement_item root; anything else
				// causes a fresh row to be inflated.
				if (res == null
						|| res.getId() != R.achievement_item.root) {
					LayoutInflater inflater = LayoutInflater.from(parent
							.getContext());
					res = inflater.inflate(R.layout.achievement_item,
							parent, false);
				}
				TextView tv = (TextView) res
						.findViewById(R.achievement_item.name);
				tv.setText(Achievements.getAchievementText(JelixMain.this, i));
				tv = (TextView) res.findViewById(R.achievement_item.details);
				tv.setText(Achievements.getAchievementDetails(JelixMain.this, i));
				View current = res.findViewById(R.achievement_item.current);
				// The current marker means earned in this game. The lifetime marker checks both
				// the record and this game, so an all-time achievement not yet merged into
				// bestScore still shows.
				current.setVisibility(stats.checkAchievement(i) ? View.VISIBLE
						: View.INVISIBLE);
				View lifetime = res.findViewById(R.achievement_item.lifetime);
				boolean allTime = bestScore.checkAllTimeAchievement(i)
						|| stats.checkAllTimeAchievement(i);
				lifetime.setVisibility(allTime ? View.VISIBLE : View.INVISIBLE);
				res.refreshDrawableState();
				return res;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				// Rows are drawn from the index alone, so no item object is returned.
				return null;
			}

			@Override
			public int getCount() {
				return Achievements.NUM_ACHIEVEMENTS;
			}
		});
		lv.clearChoices();
		return d;
	}

	private Dialog createTutorialDialog() {
		return new TutorialDialog(this);
	}
}
