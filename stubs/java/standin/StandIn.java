package standin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in helper shared by the SDK stand-ins in stubs/ (not part of any SDK): runs their
 * callbacks on the main thread, as the real SDKs do, and puts a plain labelled dialog on screen
 * where a real SDK would show its ad, video or page.
 */
public final class StandIn {
	private StandIn() {
	}

	public static void post(Runnable r) {
		postDelayed(r, 0);
	}

	public static void postDelayed(Runnable r, long delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
	}

	/** Shows a full-screen dialog with the label on a solid colour; onClose runs when it is dismissed. */
	public static Dialog show(Context context, String label, int color, final Runnable onClose) {
		TextView view = new TextView(context);
		view.setText(label);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(color);
		view.setGravity(Gravity.CENTER);
		final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		view.setOnClickListener(v -> dialog.dismiss());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (onClose != null)
					onClose.run();
			}
		});
		dialog.show();
		return dialog;
	}
}
