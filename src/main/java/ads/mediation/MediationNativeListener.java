package ads.mediation;

import com.google.android.gms.ads.AdError;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

/**
 * Mediation native ad event listener interface used to forward ad events.
 */
@Deprecated
public interface MediationNativeListener {
    /**
     * Called when an ad is clicked.
     *
     * @param mediationNativeAdapter that triggered this callback.
     */
    void onAdClicked(MediationNativeAdapter mediationNativeAdapter);

    /**
     * Called when an ad impression occurs.
     *
     * @param mediationNativeAdapter that triggered this callback.
     */
    void onAdImpression(MediationNativeAdapter mediationNativeAdapter);

    /**
     * Called when an ad fails to load.
     *
     * @param mediationNativeAdapter that triggered this callback.
     * @param errorCode              is an error code.
     * @deprecated use {@link #onAdFailedToLoadWithError(MediationNativeAdapter, AdError)}
     * instead.
     */
    @Deprecated
    void onAdFailedToLoad(MediationNativeAdapter mediationNativeAdapter, int errorCode);

    /**
     * Called when an ad fails to load.
     *
     * @param mediationNativeAdapter that triggered this callback.
     * @param adError                is the error.
     */
    void onAdFailedToLoadWithError(MediationNativeAdapter mediationNativeAdapter, AdError adError);

    /**
     * Called when an ad is loaded.
     *
     * @param mediationNativeAdapter that triggered this callback.
     */
    void onAdLoaded(MediationNativeAdapter mediationNativeAdapter);

    /**
     * Called with a {@link NativeAdMapper}.
     *
     * @param mediationNativeAdapter that triggered this callback.
     * @param nativeAdMapper         contains native ad assets.
     * @deprecated {@link NativeAdMapper} is deprecated.
     */
    @Deprecated
    void onAdLoadedLegacyMapper(
            MediationNativeAdapter mediationNativeAdapter, NativeAdMapper nativeAdMapper);

    /**
     * Called with a {@link NativeAdData}.
     *
     * @param mediationNativeAdapter that triggered this callback.
     * @param nativeAdData           contains native ad assets.
     */
    void onAdLoadedUnifiedMapper(
            MediationNativeAdapter mediationNativeAdapter, NativeAdData nativeAdData);

    /**
     * Called with a custom template ad.
     *
     * @param mediationNativeAdapter that triggered this callback.
     * @param customTemplateAd       contains native ad assets.
     */
    void onAdLoadedMapper(
            MediationNativeAdapter mediationNativeAdapter,
            com.google.android.gms.ads.formats.NativeCustomTemplateAd customTemplateAd);

    /**
     * Called by custom template ads.
     *
     * @param mediationNativeAdapter that triggered this callback.
     * @param customTemplateAd       contains native ad assets.
     * @param templateId             ID of the template.
     */
    void onAdLoadedCustomTemplate(
            MediationNativeAdapter mediationNativeAdapter,
            com.google.android.gms.ads.formats.NativeCustomTemplateAd customTemplateAd,
            String templateId);

    /**
     * Called when an ad opens an overlay that covers the screen.
     *
     * @param mediationNativeAdapter that triggered this callback.
     */
    void onAdOpened(MediationNativeAdapter mediationNativeAdapter);

    /**
     * Called when the user is about to return to the application after clicking on an ad.
     *
     * @param mediationNativeAdapter that triggered this callback.
     */
    void onAdClosed(MediationNativeAdapter mediationNativeAdapter);
}
