/* Stand-in for the Google Mobile Ads SDK (API of 19.8): an internal name the tree uses, kept as written. */
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** IShouldDelayBannerRenderingListener.Stub. */
public abstract class m5_2 extends Binder implements j5_2 {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.internal.formats.client.IShouldDelayBannerRenderingListener";

    /** asInterface: the local object behind the binder, or a proxy for a remote one. */
    public static j5_2 t9(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof j5_2) {
            return (j5_2) local;
        }
        return () -> binder;
    }
}
