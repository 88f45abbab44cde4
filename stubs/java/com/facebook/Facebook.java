package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import standin.StandIn;

/**
 * Stand-in for the old Facebook SDK (no Facebook service here): login, the "feed" share and the
 * "apprequests" invite are plain dialogs the user answers; "me" is a fixed stand-in user. Every
 * callback runs on the main thread and each request gets exactly one of onComplete or onCancel.
 */
public class Facebook {
	/** Answer to one login, request or dialog. */
	public interface Callback {
		void onComplete(Bundle values);

		void onCancel();
	}

	public static final String STANDIN_USER_ID = "100000000000001";
	public static final String STANDIN_USER_NAME = "Stand-in User";
	static final String[] FRIENDS = { "Friend 1", "Friend 2", "Friend 3" };

	private final String appId;
	private boolean sessionValid;
	private int postCount;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	/** Asks the user to log in; "Log in" makes the session valid, "Cancel" or Back leaves it as it was. */
	public void authorize(Activity activity, final Callback callback) {
		// A plain dialog stands in for the login here and no access token is issued; the real SDK
		// starts Facebook's login and grants a token.
		show(new AlertDialog.Builder(activity).setTitle("Log in to Facebook")
				.setMessage("App " + appId + " asks for your public profile."), "Log in", "Cancel", new Answer() {
			@Override
			void positive(DialogInterface d) {
				sessionValid = true;
				callback.onComplete(new Bundle());
			}
		}, callback);
	}

	/** No login screen is started here, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) {
		sessionValid = false;
	}

	/** Graph request: "me" answers the stand-in user's "id" and "name"; anything else, or no session, is a cancel. */
	public void request(final String graphPath, final Callback callback) {
		final boolean ok = sessionValid && "me".equals(graphPath);
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (!ok) {
					callback.onCancel();
					return;
				}
				Bundle user = new Bundle();
				user.putString("id", STANDIN_USER_ID);
				user.putString("name", STANDIN_USER_NAME);
				callback.onComplete(user);
			}
		});
	}

	/**
	 * "feed" shows the params' name, description and link; "Share" answers a "post_id". "apprequests"
	 * lists the stand-in friends under the params' message; "Send" answers "to[0]".."to[n-1]" for the
	 * checked ones, and none checked is a cancel. Any other action is a cancel.
	 */
	public void dialog(Activity activity, String action, Bundle params, final Callback callback) {
		if (params == null)
			params = new Bundle();
		if ("feed".equals(action)) {
			String text = params.getString("name", "") + "\n" + params.getString("description", "")
					+ "\n" + params.getString("link", "");
			show(new AlertDialog.Builder(activity).setTitle("Share on Facebook").setMessage(text),
					"Share", "Cancel", new Answer() {
				@Override
				void positive(DialogInterface d) {
					Bundle values = new Bundle();
					values.putString("post_id", STANDIN_USER_ID + "_" + (++postCount));
					callback.onComplete(values);
				}
			}, callback);
		} else if ("apprequests".equals(action)) {
			final boolean[] checked = new boolean[FRIENDS.length];
			show(new AlertDialog.Builder(activity).setTitle(params.getString("message", ""))
					.setMultiChoiceItems(FRIENDS, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface d, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			}), "Send", "Cancel", new Answer() {
				@Override
				void positive(DialogInterface d) {
					Bundle values = new Bundle();
					int n = 0;
					for (int i = 0; i < FRIENDS.length; i++)
						if (checked[i])
							values.putString("to[" + (n++) + "]", FRIENDS[i]);
					if (n == 0)
						callback.onCancel();
					else
						callback.onComplete(values);
				}
			}, callback);
		} else {
			StandIn.post(new Runnable() {
				@Override
				public void run() {
					callback.onCancel();
				}
			});
		}
	}

	private abstract static class Answer {
		boolean answered;

		abstract void positive(DialogInterface d);
	}

	/** Positive runs answer.positive, negative and Back run onCancel; whichever comes first is the only answer. */
	private static void show(AlertDialog.Builder builder, String positive, String negative,
			final Answer answer, final Callback callback) {
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (answer.answered)
					return;
				answer.answered = true;
				answer.positive(d);
			}
		}).setNegativeButton(negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (answer.answered)
					return;
				answer.answered = true;
				callback.onCancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (answer.answered)
					return;
				answer.answered = true;
				callback.onCancel();
			}
		});
		builder.create().show();
	}
}
