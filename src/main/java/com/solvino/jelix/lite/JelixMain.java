package com.solvino.jelix.lite;

/**
 * The core game activity of JELIX Game for Android.
 */
public class JelixMain extends com.solvino.jelix.ui.JelixMain
{
	public JelixMain()
	{
		// The sole difference from the pro activity, which passes false here.
		super(true);
	}
}
