package com.galrilio.egyptianseries2.ads.admob;

import com.google.android.gms.ads.AdListener;

/**
 * Requests the next interstitial through AdHelper whenever one closes.
 */
final class InterstitialAdListener extends AdListener {

    @Override
    public void onAdClosed() {
        AdHelper.onInterstitialClosed();
    }
}
