package com.solvino.jelix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.solvino.jelix.engine.Board;
import com.solvino.jelix.lite.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class JelixMainTest {
	@Before
	public void giveMediaInfo() {
		// The host's media decoder: without media info Robolectric's MediaPlayer.create gives null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static JelixMain start(Class<? extends JelixMain> app) {
		return Robolectric.buildActivity(app).setup().get();
	}

	static Dialog show(JelixMain main, int id) {
		main.showDialog(id);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void liteFirstStart() {
		JelixMain main = start(com.solvino.jelix.lite.JelixMain.class);
		Board board = main.boardView.getBoard();
		assertEquals(6, board.getWidth());
		assertEquals(9, board.getHeight());
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 9; y++) {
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
		assertEquals("New Game", ((Button) newGame.findViewById(R.new_game.new_button)).getText().toString());
		newGame.dismiss();
		assertEquals(View.GONE, show(pro, R.layout.about).findViewById(R.about.trial_version).getVisibility());

		JelixMain lite = start(com.solvino.jelix.lite.JelixMain.class);
		assertEquals("Trial version, 60 days -- Buy now", text(show(lite, R.layout.new_game), R.new_game.trial_version));
	}
}
