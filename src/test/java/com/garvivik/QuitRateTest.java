package com.garvivik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import com.engine.EngineActive;
import com.engine.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuitRateTest {
	@Test
	public void quitWithoutHouseAdShowsRateDialog() throws Exception {
		Game game = Game.start(false);
		EngineActive.ShowQuitAd();
		// Runs the main thread's queued work so the dialog is showing before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Do you like this game? "));
		assertEquals("Quit", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Rate", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's handler run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.garvivik.ArcherSaga",
				shadowOf(game.activity.getApplication()).getNextStartedActivity().getDataString());
	}
}
