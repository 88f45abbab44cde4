package com.engine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.facebook.Facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds Facebook (login, share, invite) and Google Play in-app billing to EngineActive. The
 * subclass sets the mFB* fields before super.onCreate, and sku_list and IabPublicKey before
 * calling initGooglePlay. All Facebook and billing work runs on the main thread, whatever thread
 * the game calls from.
 */
public class FacebookActivity extends EngineActive {

	private static final String TAG = "FacebookActivity";
	/**
	 * Passed to launchPurchaseFlow; the billing helper picks out results carrying it in
	 * onActivityResult.
	 */
	private static final int RC_REQUEST = 10001;

	protected String mFBAppID;
	protected String mFBAppName;
	protected String mFBAppDes;
	protected String mFBAppLink;
	protected String mFBInviteMessage;

	protected ArrayList<String> sku_list;
	protected String IabPublicKey;

	private Facebook mFacebook;
	private boolean mFBLoginPending = false;
	/** What to do once the pending login succeeds; dropped if it is cancelled. */
	private final List<Runnable> mFBAfterLogin = new ArrayList<Runnable>();

	private IabHelper mHelper;
	private boolean mIabSetupDone = false;
	private Inventory mInventory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made after super.onCreate; the mFB* fields must already hold their values here.
		mFacebook = new Facebook(mFBAppID);
	}

	/**
	 * Called from native code; engineActive must be a FacebookActivity, or the cast throws
	 * ClassCastException.
	 */
	public static void C2JFBShare() {
		((FacebookActivity) engineActive).FacebookShare();
	}

	public static void C2JFBInvite() {
		((FacebookActivity) engineActive).FacebookInvite();
	}

	public static void C2JBuyItem(String sku) {
		((FacebookActivity) engineActive).BuyItem(sku);
	}

	// ---------------------------------------------------------------- Facebook

	@Override
	protected void FacebookLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// null: log in only, with nothing queued to run afterwards.
				facebookLoginThen(null);
			}
		});
	}

	@Override
	protected void FacebookLogout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mFacebook != null)
					mFacebook.logout(FacebookActivity.this);
			}
		});
	}

	protected void FacebookShare() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog opens only after a login; a cancelled login drops the share.
				ensureFacebookLogin(new Runnable() {
					@Override
					public void run() {
						Bundle params = new Bundle();
						params.putString("name", mFBAppName);
						params.putString("description", mFBAppDes);
						params.putString("link", mFBAppLink);
						mFacebook.dialog(FacebookActivity.this, "feed", params, new Facebook.Callback() {
							@Override
							public void onComplete(Bundle values) {
								// Without a post_id the user closed the dialog without posting.
								if (values != null && values.getString("post_id") != null)
									nativeFBShareSuccess();
							}

							@Override
							public void onCancel() {
							}
						});
					}
				});
			}
		});
	}

	protected void FacebookInvite() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ensureFacebookLogin(new Runnable() {
					@Override
					public void run() {
						Bundle params = new Bundle();
						params.putString("message", mFBInviteMessage);
						mFacebook.dialog(FacebookActivity.this, "apprequests", params, new Facebook.Callback() {
							@Override
							public void onComplete(Bundle values) {
								int count = 0;
								// Invited friends come back as keys to[0], to[1] and so on;
								// counting stops at the first gap. Example: to[0] and to[1] give
								// 2.
								while (values != null && values.containsKey("to[" + count + "]"))
									count++;
								// A dialog closed with nobody picked tells the game nothing.
								if (count > 0)
									nativeFBInviteSuccess(count);
							}

							@Override
							public void onCancel() {
							}
						});
					}
				});
			}
		});
	}

	/** Runs next at once when already logged in, otherwise after a successful login. */
	private void ensureFacebookLogin(Runnable next) {
		if (mFacebook == null)
			return;
		if (mFacebook.isSessionValid())
			next.run();
		else
			facebookLoginThen(next);
	}

	/**
	 * Logs in (or, when already logged in, only fetches the user again), tells the game
	 * nativeFBFetchSuccess once "me" is fetched, then runs next (may be null). A cancelled login
	 * tells the game nothing and drops next. While a login is showing, further requests wait for it.
	 */
	private void facebookLoginThen(Runnable next) {
		if (mFacebook == null)
			return;
		// Queued before the pending check, so a request made during a login still runs once that
		// login succeeds.
		if (next != null)
			mFBAfterLogin.add(next);
		// Only one login or fetch runs at a time; later calls only add to the queue.
		if (mFBLoginPending)
			return;
		mFBLoginPending = true;
		// A valid session skips the login dialog but still fetches the user and runs the queue.
		if (mFacebook.isSessionValid()) {
			fetchFacebookUser();
			return;
		}
		mFacebook.authorize(this, new Facebook.Callback() {
			@Override
			public void onComplete(Bundle values) {
				fetchFacebookUser();
			}

			@Override
			public void onCancel() {
				// Clearing the flag lets the next request open the dialog again; queued work is
				// dropped, not kept for that later login.
				mFBLoginPending = false;
				mFBAfterLogin.clear();
			}
		});
	}

	private void fetchFacebookUser() {
		mFacebook.request("me", new Facebook.Callback() {
			@Override
			public void onComplete(Bundle values) {
				nativeFBFetchSuccess();
				runAfterLogin();
			}

			@Override
			public void onCancel() {
				// Still logged in, only the user is unknown: carry on without telling the game.
				Log.w(TAG, "Facebook: fetching the user failed");
				runAfterLogin();
			}
		});
	}

	private void runAfterLogin() {
		// Cleared first, so a task run below that asks for a login starts a new one instead of
		// waiting forever.
		mFBLoginPending = false;
		// Copied and cleared before running, so anything a task queues goes into a fresh list, not
		// the one being walked.
		List<Runnable> todo = new ArrayList<Runnable>(mFBAfterLogin);
		mFBAfterLogin.clear();
		// Queued work needs a session; without one it is dropped.
		if (!mFacebook.isSessionValid())
			return;
		for (Runnable r : todo)
			r.run();
	}

	// ---------------------------------------------------------------- Google Play billing

	/** Needs sku_list and IabPublicKey set. Products are queried once setup has finished. */
	protected void initGooglePlay() {
		// A second call replaces the helper, and setup and the product query start over.
		if (mHelper != null)
			mHelper.dispose();
		mIabSetupDone = false;
		mInventory = null;
		// Callbacks use this local helper, not mHelper, so they stay with the helper that started
		// them.
		final IabHelper helper = new IabHelper(this, IabPublicKey);
		mHelper = helper;
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.w(TAG, "Billing setup failed: " + result.getMessage());
					return;
				}
				mIabSetupDone = true;
				// true also fetches product details, which give purchases their title.
				helper.queryInventoryAsync(true, sku_list, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						if (result.isFailure()) {
							Log.w(TAG, "Billing product query failed: " + result.getMessage());
							return;
						}
						// Stays null on failure; purchases then use the sku as the title.
						mInventory = inv;
					}
				});
			}
		});
	}

	protected void BuyItem(final String sku) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				launchPurchase(sku);
			}
		});
	}

	private void launchPurchase(final String sku) {
		// Every refusal goes to the game through nativeOnMMStore with an empty order id.
		if (mHelper == null || !mIabSetupDone) {
			nativeOnMMStore("", false, "Billing is not set up");
			return;
		}
		// Only skus in sku_list can be bought, since the game is told each one's position in that
		// list.
		if (sku == null || sku_list == null || !sku_list.contains(sku)) {
			nativeOnMMStore("", false, "Unknown product: " + sku);
			return;
		}
		// Kept so the consume below runs on the helper that made the purchase.
		final IabHelper helper = mHelper;
		helper.launchPurchaseFlow(this, sku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// Empty when there is no purchase or it has no order id.
				String orderId = purchase != null && purchase.getOrderId() != null ? purchase.getOrderId() : "";
				// A purchase for a different sku counts as a failure.
				if (result.isFailure() || purchase == null || !sku.equals(purchase.getSku())) {
					nativeOnMMStore(orderId, false, result.getMessage());
					return;
				}
				String title = mInventory != null && mInventory.hasDetails(sku) ? mInventory.getTitle(sku) : sku;
				// The position in sku_list as text. Example: the third sku gives "2".
				nativeBuyItem(sku, String.valueOf(sku_list.indexOf(sku)), title);
				// Consumed at once so the same product can be bought again; a failed consume is
				// only logged.
				helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase p, IabResult r) {
						if (r.isFailure())
							Log.w(TAG, "Billing consume failed: " + r.getMessage());
					}
				});
				// Success is reported without waiting for the consume to finish.
				nativeOnMMStore(orderId, true, "");
			}
		}, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result the billing helper takes is not also handed to Facebook.
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
			return;
		if (mFacebook != null)
			mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		if (mHelper != null) {
			mHelper.dispose();
			// Set to null so a later purchase reports billing as not set up.
			mHelper = null;
		}
		mIabSetupDone = false;
		super.onDestroy();
	}
}
