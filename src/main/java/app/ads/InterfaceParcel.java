/*
 * Holds an enabled flag and two binders and writes them into a Parcel in SafeParcel form.
 * InterfaceParcelCreator reads them back using the same field ids 1 to 3 that writeToParcel
 * writes.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.dz2;
import com.google.android.gms.internal.ads.ez2;
import com.google.android.gms.internal.ads.j5_2;
import com.google.android.gms.internal.ads.m5_2;

@Deprecated
public final class InterfaceParcel extends AbstractSafeParcelable {

    private final boolean enabled;
    private final ez2 callbackInterface;
    private final IBinder binder;

    InterfaceParcel(boolean enabled, IBinder callbackBinder, IBinder binder) {
        this.enabled = enabled;
        // The callback binder is wrapped once, here; when no callback binder is given the field
        // stays null.
        this.callbackInterface = (callbackBinder != null) ? dz2.t9(callbackBinder) : null;
        this.binder = binder;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    /**
     * Wraps the stored binder through m5_2.t9 on each call instead of caching the result.
     */
    public final j5_2 getBinderInterface() {
        return m5_2.t9(binder);
    }

    public final ez2 getCallbackInterface() {
        return callbackInterface;
    }

    public static final Parcelable.Creator<InterfaceParcel> CREATOR = new InterfaceParcelCreator();

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, getEnabled());
        // Writes the wrapped callback's own binder back, or null, so field 2 matches what the
        // creator reads.
        SafeParcelWriter.writeIBinder(parcel, 2, (callbackInterface == null) ? null : callbackInterface.asBinder(), false);
        SafeParcelWriter.writeIBinder(parcel, 3, binder, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
