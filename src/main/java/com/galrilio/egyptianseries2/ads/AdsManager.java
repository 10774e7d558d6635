/*
 * Decides whether interstitial ads load and show, then delegates the work to AdHelper. Purchasers,
 * checked through PurchaseChecker, get only a log line, and a stored interstitial state of
 * "nactive" skips the ad. loadInterstitial must run before showInterstitial can show anything,
 * since it creates the shared ad that showInterstitial checks.
 */
package com.galrilio.egyptianseries2.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.galrilio.egyptianseries2.ads.admob.AdHelper;
import com.galrilio.egyptianseries2.billing.PurchaseChecker;
import com.galrilio.egyptianseries2.library.AppPrefs;

import timber.log.Timber;

public class AdsManager {

    public static void setupAds(Context context) {

            Timber.d("Kim_test: ADS: setupADS");
            // Initialises the Mobile Ads SDK with the app ID; this is meant to run before any ad
            // request.
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");


    }


    /**
     * With state "mob", "equal" or any unknown value, AdHelper builds a fresh ad and requests it;
     * a null context does nothing.
     */
    public static void loadInterstitial(Context context) {


        if (context != null) {

            // Premium users never get an interstitial request.
            if (!PurchaseChecker.isPurchased(context)) {

                Timber.d("Kim_test: ADS: loadInterstitial: state = %s", AppPrefs.getSettings(context).getInterstitialState());
                // Every state except "nactive" loads the interstitial
                switch (AppPrefs.getSettings(context).getInterstitialState()) {
                    case "mob":
                        AdHelper.loadInterstitial(context);
                        break;
                    case "equal":
                            AdHelper.loadInterstitial(context);
                        break;
                    case "nactive":
                        break;
                    default:
                        AdHelper.loadInterstitial(context);
                        break;
                }
            } else {
                Timber.d("Kim_test: ADS: loadInterstitial: state = Premium");
            }
        }
    }

    /**
     * If no ad was loaded yet, AdHelper only starts a new request, so nothing appears on this
     * call; trace: never loaded means the ad is null, the request is skipped, and nothing shows.
     */
    public static void showInterstitial(Context context) {


        if (context != null) {

            if (!PurchaseChecker.isPurchased(context)) {

                Timber.d("Kim_test: ADS: showInterstitial: state = %s", AppPrefs.getSettings(context).getInterstitialState());
                // Every state except "nactive" shows the interstitial
                switch (AppPrefs.getSettings(context).getInterstitialState()) {
                    case "mob":
                        AdHelper.showInterstitial(context);
                        break;
                    case "equal":
                            AdHelper.showInterstitial(context);
                        break;
                    case "nactive":
                        break;
                    default:
                        AdHelper.showInterstitial(context);
                        break;
                }
            } else {
                Timber.d("Kim_test: ADS: showInterstitial: state = Premium");
            }
        }
    }



}
