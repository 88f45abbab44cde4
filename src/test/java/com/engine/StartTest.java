/*
 * Checks what starting the game without the ad server sets up: the ad providers registered in
 * AdMgr, a banner placed in the layout, the static activity link, and billing ready to answer a
 * purchase.
 */
package com.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startRegistersAndStartsTheAdsAndSetsUpBilling() throws Exception {
		Game game = Game.start(false);
		AdMgr admgr = game.admgr();

		// Five full-screen ads with Wedo1 first, one banner and one VungleVideo video ad.
		assertTrue(admgr.lFullAd.get(0) instanceof Wedo1);
		assertEquals(5, admgr.lFullAd.size());
		assertEquals(1, admgr.lBannerAd.size());
		assertEquals(1, admgr.lVideoAd.size());
		assertTrue(admgr.lVideoAd.get(0) instanceof VungleVideo);
		// The static EngineActive.engineActive must point to the started activity.
		assertEquals(EngineActive.engineActive, game.activity);

		// started: the banner loaded into the layout, at the bottom
		AdmobBanner banner = (AdmobBanner) admgr.lBannerAd.get(0);
		// The banner counts as loaded and is aligned to the parent's bottom; a rule value of 0
		// means top alignment is unset.
		assertTrue(admgr.validBannerAd.contains(banner));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner.adView.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		// billing set up: a purchase reaches the store, which answers unpaid
		FacebookActivity.C2JBuyItem("googleipa_archersaga_gem50");
		Game.settle();
		assertTrue(game.told(), game.told().contains("game: nativeOnMMStore(, false, Purchase not paid)"));
	}
}
