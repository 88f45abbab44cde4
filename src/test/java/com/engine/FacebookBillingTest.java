/*
 * Tests the social login, share and invite dialogs and the in-app billing flow, starting the game
 * without the ad server. Results are read from Game.told(), the transcript of "game: ..." lines
 * that the game prints. dialog() and click() always act on the latest dialog, and click() settles
 * afterwards so that the transcript is current.
 */
package com.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookBillingTest {
	/**
	 * The product bought in each purchase test.
	 */
	static final String GEM = "googleipa_archersaga_gem50";

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(int button) throws Exception {
		dialog().getButton(button).performClick();
		Game.settle();
	}

	/**
	 * The -1 limit keeps trailing empty pieces, so a match at the end still counts: count("a,b,",
	 * ",") splits into three pieces and gives 2. quote makes "(" and "." literal.
	 */
	static int count(String s, String part) {
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Walks up the superclasses until the field is found; for a name that no class declares,
	 * getSuperclass ends at null and the loop throws.
	 */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
	}

	@Test
	public void facebookLoginShareInviteAndLogout() throws Exception {
		Game game = Game.start(false);
		// Login shows a dialog; confirming it tells the game nativeFBFetchSuccess.
		EngineActive.C2JFBLogin();
		Game.settle();
		assertEquals("Log in to Facebook", shadowOf(dialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.told(), game.told().contains("game: nativeFBFetchSuccess()"));

		FacebookActivity.C2JFBShare();
		Game.settle();
		// The message begins with a title line and the invite text and ends with the store link.
		String msg = shadowOf(dialog()).getMessage().toString();
		assertTrue(msg, msg.startsWith("Star War\nPlay 'Archer Saga',You will enjoy it!\n"));
		assertTrue(msg, msg.endsWith("https://play.google.com/store/apps/details?id=com.garvivik.ArcherSaga"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.told(), game.told().contains("game: nativeFBShareSuccess()"));

		FacebookActivity.C2JFBInvite();
		Game.settle();
		assertEquals("Hi~,Download it and play with me!", shadowOf(dialog()).getTitle());
		// Two list items, 0 and 2, are clicked before confirming; the reported line carries 2.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.told(), game.told().contains("game: nativeFBInviteSuccess(2)"));

		// After logout, a share asks for login again.
		EngineActive.C2JFBLogout();
		Game.settle();
		FacebookActivity.C2JFBShare();
		Game.settle();
		assertEquals("Log in to Facebook", shadowOf(dialog()).getTitle());
	}

	@Test
	public void cancelledLoginTellsNothingAndDropsTheShare() throws Exception {
		Game game = Game.start(false);
		FacebookActivity.C2JFBShare();
		Game.settle();
		assertEquals("Log in to Facebook", shadowOf(dialog()).getTitle());
		// Cancelling the login tells the game nothing.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.told(), game.told().contains("nativeFBFetchSuccess"));
		// a later login must not bring the dropped share back
		EngineActive.C2JFBLogin();
		Game.settle();
		AlertDialog login = dialog();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.told(), game.told().contains("game: nativeFBFetchSuccess()"));
		// The latest dialog is still the login dialog, so confirming the later login opened no
		// share dialog and no share succeeded.
		assertSame(login, dialog());
		assertFalse(game.told().contains("nativeFBShareSuccess"));
	}

	@Test
	public void billingSetsUpAndAnUnpaidPurchaseGivesNothing() throws Exception {
		Game game = Game.start(false);
		// The billing helper, inventory and SKU list are private, so they are read by reflection.
		Object helper = field(game.activity, "mHelper");
		assertEquals("YOUR_GOOGLE_PLAY_LICENSE_PUBLIC_KEY", field(helper, "publicKey"));
		Inventory inv = (Inventory) field(game.activity, "mInventory");
		List<?> skus = (List<?>) field(game.activity, "sku_list");
		// All 13 SKUs must have details in the inventory once setup finishes.
		assertEquals(13, skus.size());
		for (Object sku : skus)
			assertTrue(inv.hasDetails((String) sku));
		FacebookActivity.C2JBuyItem(GEM);
		Game.settle();
		// An unpaid purchase reports false with a reason and grants nothing, so there is no
		// nativeBuyItem line.
		assertTrue(game.told(), game.told().contains("game: nativeOnMMStore(, false, Purchase not paid)"));
		assertFalse(game.told().contains("nativeBuyItem"));
	}

	@Test
	public void paidPurchaseGivesOnceAndUnknownSkuFails() throws Exception {
		Game game = Game.start(false);
		// Marks GEM as paid, so the next purchase succeeds.
		IabHelper.setPaidForTest(GEM);
		FacebookActivity.C2JBuyItem(GEM);
		Game.settle();
		String told = game.told();
		assertEquals(told, 1, count(told, "game: nativeBuyItem(" + GEM + ", 2, "));
		// The success line must carry a non-empty token with no spaces before ", true, ".
		Matcher m = Pattern.compile("nativeOnMMStore\\((\\S+), true, \\)").matcher(told);
		assertTrue(told, m.find());
		assertFalse(m.group(1).isEmpty());
		// Buying the same item again grants nothing more and reports it as not paid.
		FacebookActivity.C2JBuyItem(GEM);
		Game.settle();
		told = game.told();
		assertEquals(1, count(told, "nativeBuyItem"));
		assertEquals(1, count(told, ", true, )"));
		assertTrue(told, told.contains("game: nativeOnMMStore(, false, Purchase not paid)"));

		// An unknown SKU fails with its name in the message and adds no grant.
		FacebookActivity.C2JBuyItem("googleipa_archersaga_gem9999");
		Game.settle();
		assertTrue(game.told(), game.told().contains("game: nativeOnMMStore(, false, Unknown product: googleipa_archersaga_gem9999)"));
		assertEquals(1, count(game.told(), "nativeBuyItem"));
	}
}
