package com.solvino.jelix.pro;

/**
 * The core game activity of JELIX Game for Android.
 */
public class JelixMain extends com.solvino.jelix.ui.JelixMain
{
	public JelixMain()
	{
		// The sole difference from the lite activity, which passes true here.
		super(false);
	}
}
