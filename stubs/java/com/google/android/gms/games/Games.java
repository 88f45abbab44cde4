package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games API (no Play Games service here): scores and achievements are kept
 * in the client, and the intents only name the screen they would show. As with the real API,
 * everything but getCurrentPlayer needs a connected client.
 */
public final class Games {
	public static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
	public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	private Games() {
	}

	public static final class Leaderboards {
		private Leaderboards() {
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			checkConnected(client);
			return new Intent(ACTION_VIEW_LEADERBOARD_SCORES).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			checkConnected(client);
			return new Intent(ACTION_VIEW_LEADERBOARDS);
		}

		/** Keeps the best (highest) score per leaderboard. */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			checkConnected(client);
			synchronized (client) {
				Long best = client.scores.get(leaderboardId);
				if (best == null || score > best)
					client.scores.put(leaderboardId, score);
			}
		}
	}

	public static final class Achievements {
		private Achievements() {
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			checkConnected(client);
			return new Intent(ACTION_VIEW_ACHIEVEMENTS);
		}

		public static void unlockImmediate(GoogleApiClient client, String id) {
			checkConnected(client);
			synchronized (client) {
				client.unlockedAchievements.add(id);
			}
		}

		/** Adds the steps to the achievement's total. */
		public static void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
			checkConnected(client);
			synchronized (client) {
				Integer steps = client.achievementSteps.get(id);
				// There is no step total or cap here; the real service unlocks the achievement
				// once its steps reach the total.
				client.achievementSteps.put(id, (steps == null ? 0 : steps) + numSteps);
			}
		}
	}

	public static final class Players {
		private Players() {
		}

		/** The signed-in player, kept after a disconnect; null before the first sign-in. */
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.getPlayer();
		}
	}

	static void checkConnected(GoogleApiClient client) {
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient must be connected.");
	}
}
