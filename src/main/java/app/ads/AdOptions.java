/*
 * Immutable set of ad request options, built through AdOptionsBuilder. The builder starts from
 * fixed defaults, and each chained setter overrides one value. build reads the builder's current
 * values into final fields, so later setter calls on the same builder affect only instances built
 * afterwards. The getters just return those fields.
 */
package app.ads;

import com.google.android.gms.ads.VideoOptions;

@Deprecated
public final class AdOptions {
    
    private final boolean returnUrls;
    private final int imageOrientation;
    private final int adChoicesPlacement;
    private final boolean requestCustomMute;
    private final int mediaAspectRatio;
    private final VideoOptions videoOptions;
    private final boolean requestMultipleImages;

    /**
     * Private, so instances come only from AdOptionsBuilder.build.
     */
    private AdOptions(final AdOptionsBuilder builder) {
        this.returnUrls = builder.returnUrls;
        this.imageOrientation = builder.imageOrientation;
        this.adChoicesPlacement = builder.adChoicesPlacement;
        this.requestCustomMute = builder.requestCustomMute;
        this.mediaAspectRatio = builder.mediaAspectRatio;
        this.videoOptions = builder.videoOptions;
        this.requestMultipleImages = builder.requestMultipleImages;
    }

    public final int getMediaAspectRatio() {
        return mediaAspectRatio;
    }

    @Deprecated
    public final int getImageOrientation() {
        return imageOrientation;
    }

    public final int getAdChoicesPlacement() {
        return adChoicesPlacement;
    }

    public final VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public final boolean getRequestCustomMute() {
        return requestCustomMute;
    }

    public final boolean getReturnUrls() {
        return returnUrls;
    }

    public final boolean getRequestMultipleImages() {
        return requestMultipleImages;
    }

    /**
     * Defaults: no URLs, image orientation -1, ad choices placement 0, no custom mute, media
     * aspect ratio 1, no video options and multiple images not requested.
     */
    public static final class AdOptionsBuilder {

        private boolean returnUrls = false;
        private int imageOrientation = -1;
        private int adChoicesPlacement = 0;
        private boolean requestCustomMute = false;
        private int mediaAspectRatio = 1;
        /**
         * Stays null unless setVideoOptions is called, so getVideoOptions can return null.
         */
        private VideoOptions videoOptions;
        private boolean requestMultipleImages = false;

        /**
         * Can be called more than once; each call yields a new instance from the values set so
         * far.
         */
        public final AdOptions build() {
            return new AdOptions(this);
        }

        /**
         * Setters store values as given, with no range check, and return the same builder for
         * chaining.
         */
        public final AdOptionsBuilder setMediaAspectRatio(final int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        @Deprecated
        public final AdOptionsBuilder setImageOrientation(final int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public final AdOptionsBuilder setAdChoicesPlacement(final int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        public final AdOptionsBuilder setRequestMultipleImages(final boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        public final AdOptionsBuilder setRequestCustomMute(final boolean requestCustomMute) {
            this.requestCustomMute = requestCustomMute;
            return this;
        }

        public final AdOptionsBuilder setReturnUrls(final boolean returnUrls) {
            this.returnUrls = returnUrls;
            return this;
        }

        public final AdOptionsBuilder setVideoOptions(final VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }
    }
}
