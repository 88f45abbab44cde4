package com.gamehelp;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import standin.StandIn;

/**
 * Stand-in for the Play Games sign-in helper (no Play Games service here): a user-initiated
 * sign-in always succeeds with a stand-in player. onStop disconnects and onStart reconnects a user
 * who had signed in. Sign-in results are posted on the main thread.
 */
public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static final String STANDIN_PLAYER_NAME = "Stand-in Player";

	private final GoogleApiClient client = new GoogleApiClient();
	private final int clients;
	private GameHelperListener listener;
	private boolean userSignedIn;
	private boolean connecting;

	public GameHelper(Activity activity, int clientsToUse) {
		// clientsToUse is only kept here; the real helper uses it to choose which APIs to connect.
		clients = clientsToUse;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public boolean isSignedIn() {
		return client.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		userSignedIn = true;
		connect();
	}

	public void onStart(Activity activity) {
		if (userSignedIn)
			connect();
	}

	public void onStop() {
		connecting = false;
		client.disconnect();
	}

	/** No sign-in screen is started here, so there is no result to take. */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	private void connect() {
		if (connecting || client.isConnected())
			return;
		connecting = true;
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				client.connect(new Player(STANDIN_PLAYER_NAME));
				if (listener != null)
					listener.onSignInSucceeded();
			}
		});
	}
}
