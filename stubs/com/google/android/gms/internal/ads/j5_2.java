/* Stand-in for the Google Mobile Ads SDK (API of 19.8): an internal name the tree uses, kept as written. */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

/** IShouldDelayBannerRenderingListener. */
public interface j5_2 extends IInterface {
}
