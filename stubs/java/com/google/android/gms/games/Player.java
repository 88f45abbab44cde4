package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for a Play Games player (no Play Games service here): a display name and no image.
 */
public class Player {
	private final String displayName;

	public Player(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The stand-in player has no picture. */
	public Uri getHiResImageUri() {
		return null;
	}
}
