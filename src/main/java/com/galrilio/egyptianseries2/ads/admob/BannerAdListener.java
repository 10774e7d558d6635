package com.galrilio.egyptianseries2.ads.admob;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Reveals the banner once an ad loads and retries on each load failure with a fresh request on the
 * same view; the other callbacks do nothing.
 */
final class BannerAdListener extends AdListener {

    final AdView adView;

    BannerAdListener(final AdView adView){
        this.adView = adView;
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Each failure issues another request at once, so retries continue until one loads.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdLoaded() {
        // Undoes the GONE set in AdHelper.loadBanner.
        adView.setVisibility(View.VISIBLE);
    }
}
