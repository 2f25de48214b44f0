package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.ads.AdOptions;

/**
 * Stand-in for the Google Mobile Ads SDK (API of 19.8), whose ads come from Google's ad server.
 * The server here has no ad unless a test's own call to {@link #queueAd(NativeAd)} put one up;
 * a load then hands it to the listener for its format on the main thread, as the SDK does, and
 * otherwise ends in onAdFailedToLoad(ERROR_CODE_NO_FILL). The native ad options are the tree's
 * own copy of the SDK class, app.ads.AdOptions.
 */
public class AdLoader {

    private static final Queue<NativeAd> served = new ConcurrentLinkedQueue<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener installAdListener;
    private final NativeContentAd.OnContentAdLoadedListener contentAdListener;
    private final AdListener adListener;
    private boolean loading;

    private AdLoader(Builder builder) {
        installAdListener = builder.installAdListener;
        contentAdListener = builder.contentAdListener;
        adListener = builder.adListener;
    }

    /** For tests: the ad server has this ad for the next load. */
    public static void queueAd(NativeAd ad) {
        served.add(ad);
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAds(AdRequest request, int maxNumberOfAds) {
        loading = true;
        handler.post(() -> {
            loading = false;
            for (int i = 0; i < maxNumberOfAds; i++) {
                NativeAd ad = served.poll();
                if (ad instanceof NativeAppInstallAd && installAdListener != null) {
                    installAdListener.onAppInstallAdLoaded((NativeAppInstallAd) ad);
                } else if (ad instanceof NativeContentAd && contentAdListener != null) {
                    contentAdListener.onContentAdLoaded((NativeContentAd) ad);
                } else {
                    if (i == 0 && adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                    return;
                }
            }
        });
    }

    public static class Builder {

        private NativeAppInstallAd.OnAppInstallAdLoadedListener installAdListener;
        private NativeContentAd.OnContentAdLoadedListener contentAdListener;
        private AdListener adListener;

        /**
         * Context and ad unit are ignored; the SDK loads ads for that ad unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            installAdListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * Options are ignored; the SDK applies them to the loaded ads.
         */
        public Builder withNativeAdOptions(AdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
