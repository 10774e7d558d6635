/*
 * Checks, through LiveActivity and HomeActivity, that the banners and the interstitial follow the
 * home_ban, live_ban and all_int settings, and that a stored purchase turns them off. The
 * interstitial is read and reset by reflection through AdHelper's private static interstitialAd
 * field. It is cleared before each test and between the phases of a test, so an ad loaded by an
 * earlier activity is not counted again. Activities are built with open, which idles the main
 * looper so that any ad setup posted there has run before the checks.
 */
package com.galrilio.egyptianseries2.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.*;
import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.ads.admob.AdHelper;
import com.galrilio.egyptianseries2.billing.PurchaseChecker;
import com.galrilio.egyptianseries2.billing.stub.BillingStub;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Banners and the interstitial as the settings say, none once purchased. Offline the ad SDK never
 * fills an ad, so the interstitial's frequency cap (reached only with a loaded ad) is not run here.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noInterstitialYet() throws Exception {
		// A static field, so a null target is used and the value carries over between tests unless
		// cleared.
		interstitial().set(null, null);
	}

	private static Field interstitial() throws Exception {
		Field f = AdHelper.class.getDeclaredField("interstitialAd");
		f.setAccessible(true);
		return f;
	}

	private void settings(String home, String live, String interstitial) {
		// Rewrites the three ad fields in the JSON of the current settings. For example
		// "home_ban":"mob" becomes "home_ban":"nactive". Since \w+ needs a non-empty run of word
		// characters, a field holding anything else is left as it is.
		AppPrefs.setSettings(app, new Gson().toJson(AppPrefs.getSettings(app)).replaceFirst("\"home_ban\":\"\\w+\"", "\"home_ban\":\"" + home + "\"")
				.replaceFirst("\"live_ban\":\"\\w+\"", "\"live_ban\":\"" + live + "\"").replaceFirst("\"all_int\":\"\\w+\"", "\"all_int\":\"" + interstitial + "\""));
	}

	/** A banner being loaded is hidden, with the listener that shows it once an ad comes. */
	private static boolean bannerLoading(Activity a) {
		AdView banner = a.findViewById(R.id.adView);
		// A loading banner is hidden and already has its listener, while a banner that is turned
		// off has no listener.
		return banner.getVisibility() == View.GONE && banner.getAdListener() != null;
	}

	private <T extends Activity> ActivityController<T> open(Class<T> activity) {
		ActivityController<T> c = Robolectric.buildActivity(activity).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	@Test
	public void bannersAndTheInterstitialFollowTheSettings() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		assertFalse(PurchaseChecker.isPurchased(app));
		// Home banner off, live banner and interstitial on.
		settings("nactive", "mob", "mob");
		ActivityController<LiveActivity> live = open(LiveActivity.class);
		assertTrue(bannerLoading(live.get()));
		assertNotNull(interstitial().get(null));
		ActivityController<HomeActivity> home = open(HomeActivity.class);
		assertFalse(bannerLoading(home.get()));
		live.pause().stop().destroy();
		home.pause().stop().destroy();

		interstitial().set(null, null);
		settings("mob", "nactive", "nactive");
		live = open(LiveActivity.class);
		assertFalse(bannerLoading(live.get()));
		// With all_int off, asking for an interstitial still leaves none loaded.
		AdsManager.showInterstitial(live.get());
		assertNull(interstitial().get(null));
		home = open(HomeActivity.class);
		assertTrue(bannerLoading(home.get()));
		live.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	@Test
	public void aPurchaseHidesTheBannerAndStopsAllAds() throws Exception {
		ActivityController<LiveActivity> live = open(LiveActivity.class);
		AdView banner = live.get().findViewById(R.id.adView);
		// Calls the banner's listener as the ad SDK would on a loaded ad, which should make the
		// banner visible.
		banner.getAdListener().onAdLoaded();
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Writes a purchase list straight into the billing preferences. Posting BillingStub then
		// makes subscribers check the purchase state again, and idling delivers that on the main
		// thread.
		app.getSharedPreferences("BillingSharedPreference", Context.MODE_PRIVATE).edit().putString("KEY_PURCHASES",
				new Gson().toJson(Collections.singletonList(new Purchase("{\"orderId\":\"GPA.test\",\"purchaseState\":0}", "signature")))).commit();
		EventBus.getDefault().post(new BillingStub());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
		live.pause().stop().destroy();

		interstitial().set(null, null);
		// After the purchase, a fresh activity loads neither a banner nor an interstitial.
		live = open(LiveActivity.class);
		assertFalse(bannerLoading(live.get()));
		assertNull(interstitial().get(null));
		live.pause().stop().destroy();
	}
}
