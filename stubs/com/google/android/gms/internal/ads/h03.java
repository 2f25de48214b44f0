/* Stand-in for the Google Mobile Ads SDK (API of 19.8): an internal name the tree uses, kept as written. */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

/** IVideoController. */
public interface h03 extends IInterface {
}
