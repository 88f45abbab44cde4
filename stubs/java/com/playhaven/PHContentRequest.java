package com.playhaven;

import android.app.Activity;

import standin.StandIn;

/**
 * Stand-in for the PlayHaven SDK (no content service here): one request for a placement's
 * content. preload reports onContentLoaded on the main thread, or onContentFailed when PHConfig
 * has no token or secret. send shows the loaded content as a plain dialog and reports
 * onContentShown; closing it reports onContentDismissed and uses the content up, so the next
 * content needs a new request.
 */
public class PHContentRequest {
	static final int COLOR = 0xFF00838F;

	public interface Listener {
		void onContentLoaded(PHContentRequest request);

		void onContentShown(PHContentRequest request);

		void onContentDismissed(PHContentRequest request);

		void onContentFailed(PHContentRequest request, String error);
	}

	private final Activity activity;
	private final String placement;
	private Listener listener;
	private boolean loaded = false;
	private boolean used = false;

	public PHContentRequest(Activity activity, String placement) {
		this.activity = activity;
		this.placement = placement;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void preload() {
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (isEmpty(PHConfig.token) || isEmpty(PHConfig.secret)) {
					if (listener != null)
						listener.onContentFailed(PHContentRequest.this, "PHConfig.token and PHConfig.secret must be set");
					return;
				}
				loaded = true;
				if (listener != null)
					listener.onContentLoaded(PHContentRequest.this);
			}
		});
	}

	/** Does nothing unless the content is loaded and has not been shown yet. */
	public void send() {
		if (!loaded || used)
			return;
		used = true;
		StandIn.show(activity, "PlayHaven\n" + placement, COLOR, new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onContentDismissed(PHContentRequest.this);
			}
		});
		if (listener != null)
			listener.onContentShown(PHContentRequest.this);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
