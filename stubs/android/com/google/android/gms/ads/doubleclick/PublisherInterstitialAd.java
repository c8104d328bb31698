/*
 * Stand-in for Google Mobile Ads 19 (not served by the registry here; no ad server is reached):
 * loadAd reports onAdLoaded at once and show logs the ad unit. Tests read what was requested and shown.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public class PublisherInterstitialAd {

    public static final List<String> requestedAdUnits = new ArrayList<>();
    public static final List<String> shownAdUnits = new ArrayList<>();

    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        requestedAdUnits.add(adUnitId);
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void show() {
        shownAdUnits.add(adUnitId);
        Log.i("PublisherInterstitialAd", "interstitial shown: " + adUnitId);
    }
}
