/*
 * Holds the assets and display settings of one mediated native ad as plain mutable fields that a
 * caller fills through setters and a consumer reads back through getters. No method checks or
 * transforms its input: each setter stores its argument as given, null included, and each getter
 * returns the stored reference. The media view, star rating value, ad choices view and video
 * content flag have no setter here, so they keep their defaults of null, 0 and false. The
 * view-tracking and release methods do nothing in this class.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.VideoController;

import java.util.List;
import java.util.Map;

/**
 * A class that holds the data of a mediated native ad.
 */
public class NativeAdData {
    /**
     * Extras start as an empty Bundle, so getExtras does not return null on a new object; both
     * override flags start false, the same as Java's defaults.
     */
    public NativeAdData() {
        this.extras = new Bundle();
        this.overrideClickHandling = false;
        this.overrideImpressionRecording = false;
    }

    public final String getAdvertiser() {
        return this.advertiser;
    }

    public final void setAdvertiser(String value) {
        this.advertiser = value;
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final void setHeadline(String value) {
        this.headline = value;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    public final void setCallToAction(String value) {
        this.callToAction = value;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String value) {
        this.body = value;
    }

    public final com.google.android.gms.ads.formats.NativeAd.Image getIcon() {
        return this.icon;
    }

    public final void setIcon(com.google.android.gms.ads.formats.NativeAd.Image value) {
        this.icon = value;
    }

    /**
     * The list is stored and returned by reference with no copy, so changes made through it by
     * either side show up for the other.
     */
    public final List<com.google.android.gms.ads.formats.NativeAd.Image> getImages() {
        return this.images;
    }

    public final void setImages(List<com.google.android.gms.ads.formats.NativeAd.Image> value) {
        this.images = value;
    }

    public final String getPrice() {
        return this.price;
    }

    public final void setPrice(String value) {
        this.price = value;
    }

    /**
     * starRating is a boxed Double, so it stays null until set, unlike the primitive double in
     * NativeAdMapperData; unboxing a null result into a double throws NullPointerException.
     */
    public final Double getStarRating() {
        return this.starRating;
    }

    public final void setStarRating(Double value) {
        this.starRating = value;
    }

    public final String getStore() {
        return this.store;
    }

    public final void setStore(String value) {
        this.store = value;
    }

    public View getMediaView() { return this.mediaView; }

    public float getStarRatingValue() {
        return this.starRatingValue;
    }

    /**
     * Both video timing getters return 0 whatever the ad holds; they are not final, so a subclass
     * may override them.
     */
    public float getVideoCurrentTime() {
        return 0.0F;
    }

    public float getVideoDuration() {
        return 0.0F;
    }

    public final Object getAdObject() {
        return this.adObject;
    }

    public final Bundle getExtras() { return this.extras; }

    public final VideoController getVideoController() {
        return this.videoController;
    }

    public final View getAdChoicesView() {
        return this.adChoicesView;
    }

    /**
     * Read side of the override setters below; both flags are false until a setter changes them.
     */
    public final boolean isOverrideImpressionRecording() {
        return this.overrideImpressionRecording;
    }

    public final boolean isOverrideClickHandling() {
        return this.overrideClickHandling;
    }

    public boolean hasVideoContent() {
        return this.hasVideoContent;
    }


    /**
     * These hooks do nothing here and are not final, so a subclass supplies any tracking,
     * untracking or release behaviour.
     */
    public void trackView(View view) {}

    public void trackViews(View container, Map<String, View> assetViews, Map<String, View> onClickListener) {
    }

    public void untrackView(View view) {}

    public void release() {}

    /**
     * Accepts any object with no type check; getAdObject hands back the same reference.
     */
    public final void setAdObject(Object containedNativeAd) {
        this.adObject = containedNativeAd;
    }

    public final void setVideoController(VideoController value) {
        this.videoController = value;
    }

    public final void setOverrideImpressionRecording(boolean value) {
        this.overrideImpressionRecording = value;
    }

    public final void setOverrideClickHandling(boolean value) {
        this.overrideClickHandling = value;
    }

    private String advertiser;
    private String headline;
    private List<com.google.android.gms.ads.formats.NativeAd.Image> images;
    private String body;
    private com.google.android.gms.ads.formats.NativeAd.Image icon;
    private String callToAction;
    private String store;
    private String price;
    private Double starRating;
    private VideoController videoController;
    private Object adObject;
    private Bundle extras;
    private boolean overrideImpressionRecording;
    private boolean overrideClickHandling;
    private View adChoicesView;
    private float starRatingValue;
    private boolean hasVideoContent;
    private View mediaView;
}
