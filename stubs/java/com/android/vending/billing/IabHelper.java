package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandIn;

/**
 * Stand-in for the Play billing helper (no Play Store billing service here): setup always
 * succeeds, every queried product is known with the title "<sku> (stand-in)", and the stand-in
 * store answers every purchase UNPAID ("Purchase not paid") unless a test marked the sku paid with
 * {@link #setPaidForTest}. A paid purchase succeeds once with a fresh order id; the sku is then
 * owned ("Item already owned" for a second purchase) until it is consumed, and consuming it clears
 * the paid mark, so the next purchase is unpaid again. Every result is posted on the main thread,
 * and none is delivered after dispose.
 */
public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The stand-in store, shared by every helper in the process. */
	private static final Object STORE = new Object();
	private static final Set<String> paid = new HashSet<String>();
	private static final Set<String> owned = new HashSet<String>();
	private static int orderCount;

	private final Context context;
	private final String publicKey;
	private boolean setupDone;
	private boolean disposed;

	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
		publicKey = base64PublicKey;
	}

	/**
	 * Meant only for tests: ONLY a test's own call may use this, never project code. Marks the sku
	 * paid, so that its next purchase in the stand-in store succeeds.
	 */
	public static void setPaidForTest(String sku) {
		synchronized (STORE) {
			paid.add(sku);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				// Setting up twice is allowed here, where the public helper throws
				// IllegalStateException.
				setupDone = true;
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final List<String> skus = querySkuDetails && moreSkus != null ? new ArrayList<String>(moreSkus)
				: new ArrayList<String>();
		post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				if (!setupDone) {
					listener.onQueryInventoryFinished(notSetUp(), null);
					return;
				}
				// Holds only the queried titles: unlike the public helper's inventory, owned
				// purchases are never listed.
				Inventory inv = new Inventory();
				for (String sku : skus)
					inv.addDetails(sku, sku + " (stand-in)");
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** No purchase screen is started: the store answers through the listener, posted. requestCode and payload are unused. */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				Purchase purchase = null;
				if (!setupDone) {
					result = notSetUp();
				} else {
					synchronized (STORE) {
						if (owned.contains(sku)) {
							result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned");
						} else if (!paid.contains(sku)) {
							result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid");
						} else {
							owned.add(sku);
							purchase = new Purchase(sku, "GPA.STANDIN-" + (++orderCount));
							result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
						}
					}
				}
				if (listener != null)
					listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/** No purchase screen is started here, so no activity result is ever the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** The store is updated at once; only the answer is posted. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result;
		if (!setupDone || disposed) {
			result = notSetUp();
		} else {
			synchronized (STORE) {
				if (purchase != null && owned.remove(purchase.getSku())) {
					paid.remove(purchase.getSku());
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} else {
					result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		disposed = true;
		setupDone = false;
	}

	private static IabResult notSetUp() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up");
	}

	/** Runs r on the main thread unless the helper is disposed by then. */
	private void post(final Runnable r) {
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed)
					r.run();
			}
		});
	}
}
