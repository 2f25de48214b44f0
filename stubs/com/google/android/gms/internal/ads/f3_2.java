/* Stand-in for the Google Mobile Ads SDK (API of 19.8): an internal name the tree uses, kept as written. */
package com.google.android.gms.internal.ads;

/** NativeAdOptionsParcel. */
public final class f3_2 {
}
