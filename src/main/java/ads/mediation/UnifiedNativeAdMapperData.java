/*
 * Extends NativeAdMapper with the headline, body, call to action, advertiser, icon and image
 * assets, stored and returned exactly as set with no checks or copying. Unlike NativeAdMapperData
 * it has an advertiser field but no price, store or star rating.
 */
package ads.mediation;

import java.util.List;

/**
 * A class for holding data to populate the ad.
 */
@Deprecated
public class UnifiedNativeAdMapperData extends NativeAdMapper {
    private String advertiser;
    private String body;
    private String callToAction;
    private String headline;
    private com.google.android.gms.ads.formats.NativeAd.Image icon;
    /**
     * Null until setImages is called; the stored list is the caller's own object, so edits to it
     * after the call are visible here.
     */
    private List<com.google.android.gms.ads.formats.NativeAd.Image> images;

    public final String getAdvertiser() {
        return this.advertiser;
    }

    public final String getBody() {
        return this.body;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final com.google.android.gms.ads.formats.NativeAd.Image getIcon() {
        return this.icon;
    }

    public final List<com.google.android.gms.ads.formats.NativeAd.Image> getImages() {
        return this.images;
    }

    public final void setAdvertiser(String value) {
        this.advertiser = value;
    }

    public final void setBody(String value) {
        this.body = value;
    }

    public final void setCallToAction(String value) {
        this.callToAction = value;
    }

    public final void setHeadline(String value) {
        this.headline = value;
    }

    public final void setIcon(com.google.android.gms.ads.formats.NativeAd.Image value) {
        this.icon = value;
    }

    public final void setImages(List<com.google.android.gms.ads.formats.NativeAd.Image> value) {
        this.images = value;
    }
}
