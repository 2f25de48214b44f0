/* Stand-in for the Google Mobile Ads SDK (API of 19.8), whose ads come from a server: see AdLoader. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
