package ads.mediation;

import app.ads.AdOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Map;

/**
 * Request data passed to native mediation adapters.
 */
@Deprecated
public interface MediationNativeAdRequest extends MediationAdRequest {
    /**
     * Returns a map of asset flags. The values tell whether the flag is respected
     * ({@code true}) or may be ignored ({@code false}).
     */
    Map<String, Boolean> getAssetFlags();

    /**
     * Returns the ad choices options of the request.
     */
    NativeAdOptions getAdChoicesOptions();

    /**
     * Returns whether urls should be returned for image assets.
     */
    boolean shouldReturnUrlsForImageAssets();

    /**
     * Returns whether multiple images should be requested for image assets.
     */
    boolean shouldRequestMultipleImages();

    /**
     * Returns the native ad options of the request.
     */
    @Deprecated
    AdOptions getNativeAdOptions();

    /**
     * Returns whether a video ad is requested.
     */
    boolean shouldRequestVideoAds();

    /** Returns whether the audio of videos should be muted.
     */
    boolean shouldRequestMuteAudio();
}
