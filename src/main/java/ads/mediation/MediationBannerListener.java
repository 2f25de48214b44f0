package ads.mediation;

import com.google.android.gms.ads.AdError;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

/**
 * Mediation banner ad event listener interface used to forward ad events.
 */
@Deprecated
public interface MediationBannerListener {
    /**
     * Called when an ad is clicked.
     *
     * @param mediationBannerAdapter that triggered this callback.
     */
    void onAdClicked(MediationBannerAdapter mediationBannerAdapter);

    /**
     * Called when an ad action causes the application to move out of the foreground.
     *
     * @param mediationBannerAdapter that triggered this callback.
     */
    void onAdLeftApplication(MediationBannerAdapter mediationBannerAdapter);

    /**
     * Called when an ad fails to load.
     *
     * @param mediationBannerAdapter that triggered this callback.
     * @param errorCode              is an error code.
     * @deprecated Use {@link #onAdFailedToLoadWithError(MediationBannerAdapter, AdError)}
     * instead.
     */
    @Deprecated
    void onAdFailedToLoad(MediationBannerAdapter mediationBannerAdapter, int errorCode);

    /**
     * Called when an ad fails to load.
     *
     * @param mediationBannerAdapter that triggered this callback.
     * @param adError                is the error.
     */
    void onAdFailedToLoadWithError(MediationBannerAdapter mediationBannerAdapter, AdError adError);

    /**
     * Called when an ad is loaded.
     *
     * @param mediationBannerAdapter that triggered this callback.
     */
    void onAdLoaded(MediationBannerAdapter mediationBannerAdapter);

    /**
     * Called when an ad opens an overlay that covers the screen.
     *
     * @param mediationBannerAdapter that triggered this callback.
     */
    void onAdOpened(MediationBannerAdapter mediationBannerAdapter);

    /**
     * Called when the user is about to return to the application after clicking on an ad.
     *
     * @param mediationBannerAdapter that triggered this callback.
     */
    void onAdClosed(MediationBannerAdapter mediationBannerAdapter);

    /**
     * Called when an app event occurs.
     *
     * @param mediationBannerAdapter that triggered this callback.
     * @param name                   AppEvent name.
     * @param info                   AppEvent info.
     */
    void onAppEvent(
            MediationBannerAdapter mediationBannerAdapter, String name, String info);
}
