package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Google Mobile Ads SDK (API of 19.8): a full-screen interstitial. The ad server
 * has an interstitial for an ad unit only when a test's own call to {@link #queueAd(String)} put
 * one up; show() then opens the SDK's ad activity, as the SDK does.
 */
public final class InterstitialAd {

    private static final List<String> served = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** For tests: the ad server has an interstitial for this ad unit for the next load. */
    public static void queueAd(String adUnitId) {
        served.add(adUnitId);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // An unset ad unit just loads nothing here; the SDK throws before loading.
        handler.post(() -> loaded = served.remove(adUnitId));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            context.startActivity(new Intent().setClassName(context, "com.google.android.gms.ads.AdActivity"));
        }
    }
}
