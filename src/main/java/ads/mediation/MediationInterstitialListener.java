package ads.mediation;

import com.google.android.gms.ads.AdError;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

/**
 * Mediation interstitial ad event listener interface used to forward ad events.
 */
@Deprecated
public interface MediationInterstitialListener {
    /**
     * Called when an ad is clicked.
     *
     * @param mediationInterstitialAdapter that triggered this callback.
     */
    void onAdClicked(MediationInterstitialAdapter mediationInterstitialAdapter);

    /**
     * Called when an ad action causes the application to move out of the foreground.
     *
     * @param mediationInterstitialAdapter that triggered this callback.
     */
    void onAdLeftApplication(MediationInterstitialAdapter mediationInterstitialAdapter);

    /**
     * Called when an ad fails to load.
     *
     * @param mediationInterstitialAdapter that triggered this callback.
     * @param errorCode                    is an error code.
     * @deprecated Use {@link #onAdFailedToLoadWithError(MediationInterstitialAdapter, AdError)}.
     */
    @Deprecated
    void onAdFailedToLoad(MediationInterstitialAdapter mediationInterstitialAdapter, int errorCode);

    /**
     * Called when an ad fails to load.
     *
     * @param mediationInterstitialAdapter that requested the ad failed to load.
     * @param adError                      is an {@link AdError}
     */
    void onAdFailedToLoadWithError(MediationInterstitialAdapter mediationInterstitialAdapter,
                                   AdError adError);

    /**
     * Called when an ad is loaded.
     *
     * @param mediationInterstitialAdapter that triggered this callback.
     */
    void onAdLoaded(MediationInterstitialAdapter mediationInterstitialAdapter);

    /**
     * Called when an ad opens an overlay that covers the screen.
     *
     * @param mediationInterstitialAdapter that triggered this callback.
     */
    void onAdOpened(MediationInterstitialAdapter mediationInterstitialAdapter);

    /**
     * Called when the user is about to return to the application after clicking on an ad.
     *
     * @param mediationInterstitialAdapter that requested the ad has closed.
     */
    void onAdClosed(MediationInterstitialAdapter mediationInterstitialAdapter);
}
