/*
 * Manages one shared interstitial and the banner on the home or live screen. loadInterstitial
 * creates the ad, attaches InterstitialAdListener and requests it, and closing the ad calls
 * onInterstitialClosed to request the next one. showInterstitial shows it only when loaded and
 * AppPrefs allows, recording the show time; otherwise it asks for a reload.
 */
package com.galrilio.egyptianseries2.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.billing.PurchaseChecker;
import com.galrilio.egyptianseries2.library.AppPrefs;

import timber.log.Timber;

public class AdHelper {

    /**
     * Null until loadInterstitial runs, and replaced by each later call.
     */
    private static InterstitialAd interstitialAd = null;

    public static AdView setupBanner(Context context, Activity activity, String type) {
        AdView adView = activity.findViewById(R.id.adView);
        if (context != null) {

            if (!PurchaseChecker.isPurchased(context)) {
               // Only "ACTIVITY_HOME" or "ACTIVITY_LIVE" with a stored banner state of "mob" load
               // a banner; any other type or state leaves the view untouched.
               if (((type.equals("ACTIVITY_HOME")) && (AppPrefs.getSettings(context).getHomeBannerState().equals("mob")))
                       || ((type.equals("ACTIVITY_LIVE")) && (AppPrefs.getSettings(context).getLiveBannerState().equals("mob")))) {
                                loadBanner(adView);

                }
            } else {
                Timber.d("Kim_test: ADS: setupAdmobBanner: state = Premium");
            }
        }
        // The view is returned whether or not an ad was requested.
        return adView;
    }



    static void onInterstitialClosed() {
        requestInterstitial();
    }



    public static void loadInterstitial(Context context) {

        if (context != null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.setAdListener(new InterstitialAdListener());
            requestInterstitial();
        }
    }



    private static void loadBanner(AdView adView) {
        // Hidden until BannerAdListener.onAdLoaded makes it visible, so no empty slot shows.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new BannerAdListener(adView));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    private static void requestInterstitial() {

            // Skips the request while one is in flight or an ad is already loaded, avoiding
            // duplicates.
            if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
    }


    public static void showInterstitial(Context context) {

        if (context != null) {

            if (interstitialAd != null && interstitialAd.isLoaded()) {


                // When AppPrefs blocks showing, the loaded ad is kept for a later call.
                if (AppPrefs.shouldShowDialog(context)) {
                    interstitialAd.show();
                    AppPrefs.updateLastShowTime(context);
                }
            } else {
                requestInterstitial();
            }
        }
    }
}
