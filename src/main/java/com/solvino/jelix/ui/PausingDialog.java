/*
 * A dialog that opens full-screen and reports itself to JelixMain on show and on dismiss, so the
 * board stays paused while it is open.
 */
package com.solvino.jelix.ui;

import android.app.Dialog;
import android.view.WindowManager;

public class PausingDialog extends Dialog {

	protected final JelixMain main;

	public PausingDialog(JelixMain context) {
		super(context);
		this.main = context;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		main.setActiveDialog(null);
	}

	@Override
	public void show() {
		main.setActiveDialog(this);
		super.show();
	}

}
