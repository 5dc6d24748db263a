package com.brarezo.myfirstdifferences;

public interface Constants {
	// number of levels of the game
	public static final int LEVELS = 3;
	/**
	 * Indices into the per-level arrays of DifferencesScreen; keep within 0 to 2.
	 */
	public static final int EASY_LEVEL = 0;
	public static final int MEDIUM_LEVEL = 1;
	public static final int HARD_LEVEL = 2;
	
}
