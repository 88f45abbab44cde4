package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Services client (no Play Games service here): a connected flag, the
 * signed-in stand-in player, and what the game sent, kept so a run can read it back: the best
 * score per leaderboard, the unlocked achievements and the steps added per achievement.
 */
public class GoogleApiClient {
	public final Map<String, Long> scores = new HashMap<String, Long>();
	public final Set<String> unlockedAchievements = new HashSet<String>();
	public final Map<String, Integer> achievementSteps = new HashMap<String, Integer>();
	private boolean connected;
	private Player player;

	public boolean isConnected() {
		return connected;
	}

	/** The player of the last connection, kept after disconnect; null before the first one. */
	public Player getPlayer() {
		return player;
	}

	public void connect(Player player) {
		this.player = player;
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}
}
