/* Stand-in for the Google Mobile Ads SDK (API of 19.8): an internal name the tree uses, kept as written. */
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** IAppEventListener.Stub. */
public abstract class dz2 extends Binder implements ez2 {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.internal.client.IAppEventListener";

    /** asInterface: the local object behind the binder, or a proxy for a remote one. */
    public static ez2 t9(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ez2) {
            return (ez2) local;
        }
        return () -> binder;
    }
}
