/*
 * Reads and writes the game's settings in the activity's private SharedPreferences and binds them
 * to the settings dialog's controls. Every setter commits its change at once, then calls
 * updatePreferences on the activity, which hands the settings to the board view so the change
 * takes effect right away. Defaults are sound off, both levels 100, vibration on, and no first-run
 * date (0).
 */
package com.solvino.jelix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.ToggleButton;

import com.solvino.jelix.lite.R;

/**
 * This class helps manage preferences. Users of the preferences would handle
 * updating their local state (if any). The preferences, nevertheless, would
 * manage updating the backing store.
 */
public class Preferences {
	private static final String SOUND_BACKGROUND_PREF = "sound-background-level";
	private static final String SOUND_EFFECT_PREF = "sound-effects-level";
	private static final String FIRST_RUN_DATE_PREF = "first-run-date";
	private static final String ALLOW_SOUND_PREF = "allow-sounds";
	private static final String ALLOW_VIBRATE_PREF = "allow-vibrate";

	/**
	 * The activity that is notified after each write.
	 */
	private final JelixMain main;

	private final SharedPreferences prefs;

	public Preferences(JelixMain main) {
		this.main = main;
		prefs = main.getPreferences(Context.MODE_PRIVATE);
	}
	
	/**
	 * With sound disallowed the level reads 0 whatever is stored, so callers need not check the
	 * toggle separately.
	 */
	public int getSoundEffectLevel() {
		return !getAllowSound() ? 0 : prefs.getInt(SOUND_EFFECT_PREF, 100);
	}

	public int getBackgroundMusicLevel() {
		return !getAllowSound() ? 0 : prefs.getInt(SOUND_BACKGROUND_PREF, 100);
	}

	/** Returns the first time the game was run. */
	public long getFirstRunDate() {
		return prefs.getLong(FIRST_RUN_DATE_PREF, 0);
	}

	/** Indicates whether vibration is allowed. */
	public boolean getAllowVibrate() {
		return prefs.getBoolean(ALLOW_VIBRATE_PREF, true);
	}

	/** Returns the remaining allowed time for the trial version. */
	public long getRemainingDemoTime() {
		long firstRunDate = getFirstRunDate();
		// The trial lasts 60 days in milliseconds, minus the time since the first run; a first run
		// 10 days ago leaves 50 days' worth. The result goes negative once the trial expires, and
		// before any first-run date is stored the default of 0 makes it hugely negative.
		long remaining = (60L * 24 * 60 * 60 * 1000) - (System.currentTimeMillis() - firstRunDate);
		return remaining;
	}

	public void setAllowSound(boolean allowSounds) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(ALLOW_SOUND_PREF, allowSounds);
		// commit writes synchronously, before the activity is told to refresh its settings.
		edit.commit();
		main.updatePreferences(this);
	}
	
	public boolean getAllowSound() {
		return prefs.getBoolean(ALLOW_SOUND_PREF, false);
	}

	public void setSoundEffectLevel(int level) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(SOUND_EFFECT_PREF, level);
		edit.commit();
		main.updatePreferences(this);
	}

	public void setBackgroundMusicLevel(int level) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(SOUND_BACKGROUND_PREF, level);
		edit.commit();
		main.updatePreferences(this);
	}

	/** Sets the first time the game was run. */
	public void setFirstRunDate(long date) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(FIRST_RUN_DATE_PREF, date);
		edit.commit();
		main.updatePreferences(this);
	}

	/** Sets whether vibration is allowed. */
	public void setAllowVibrate(boolean allow) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(ALLOW_VIBRATE_PREF, allow);
		edit.commit();
		main.updatePreferences(this);
	}

	public void preparePreferencesView(View v) {
		SeekBar seek = (SeekBar) v.findViewById(R.preferences.sound_effects_seek);
		// The seek bars show the stored level even when sound is off, whereas getSoundEffectLevel
		// would return 0.
		seek.setProgress(prefs.getInt(SOUND_EFFECT_PREF, 100));
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				// Every progress change, whether made by the user or not, is committed and pushed
				// to the board at once.
				setSoundEffectLevel(progress);
			}
		});
		seek = (SeekBar) v.findViewById(R.preferences.sound_background_seek);
		seek.setProgress(prefs.getInt(SOUND_BACKGROUND_PREF, 100));
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				setBackgroundMusicLevel(progress);
			}
		});
		ToggleButton toggle = (ToggleButton) v.findViewById(R.preferences.sound_toggle);
		// The toggles likewise write through their setters on each change.
		toggle.setChecked(getAllowSound());
		toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setAllowSound(isChecked);
			}
		});
		toggle = (ToggleButton) v.findViewById(R.preferences.vibrate_toggle);
		toggle.setChecked(getAllowVibrate());
		toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setAllowVibrate(isChecked);
			}
		});
	}
}
