/*
 * Adds the classic native ad text and image assets to NativeAdMapper as plain fields, each with a
 * getter that returns the stored value and a setter that stores its argument unchanged, so data
 * passes straight from the adapter's setter calls to whoever reads the mapper.
 */
package ads.mediation;

import java.util.List;

/**
 * Contains the data mapped by a mediation adapter for a {@link NativeAdMapper} ad.
 */
@Deprecated
public class NativeAdMapperData extends NativeAdMapper {
    private String body;
    private String callToAction;
    private String headline;
    private com.google.android.gms.ads.formats.NativeAd.Image icon;
    /**
     * The images list is kept by reference, not copied, so later changes to the caller's list show
     * through getImages.
     */
    private List<com.google.android.gms.ads.formats.NativeAd.Image> images;
    private String price;
    /**
     * A primitive double, so an unset rating reads as 0.0 rather than null, and a real rating of 0
     * cannot be told apart from no rating.
     */
    private double starRating;
    private String store;

    public final String getBody() { return this.body; }

    public final String getCallToAction() { return this.callToAction; }

    public final String getHeadline() { return this.headline; }

    public final com.google.android.gms.ads.formats.NativeAd.Image getIcon() {
        return this.icon;
    }

    public final List<com.google.android.gms.ads.formats.NativeAd.Image> getImages() {
        return this.images;
    }

    public final String getPrice() {
        return this.price;
    }

    public final double getStarRating() {
        return this.starRating;
    }

    public final String getStore() {
        return this.store;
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

    public final void setPrice(String value) {
        this.price = value;
    }

    public final void setStarRating(double value) {
        this.starRating = value;
    }

    public final void setStore(String value) {
        this.store = value;
    }
}
