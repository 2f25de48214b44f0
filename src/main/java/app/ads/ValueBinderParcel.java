/*
 * Holds an enabled flag and one binder and writes them as SafeParcel fields 1 and 2.
 * BinderParcelCreator reads them back under the same ids.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.j5_2;
import com.google.android.gms.internal.ads.m5_2;

public final class ValueBinderParcel extends AbstractSafeParcelable {

    private final boolean enabled;
    private final IBinder binder;

    /**
     * Package-private, so instances are created by BinderParcelCreator or by other code in this
     * package.
     */
    ValueBinderParcel(boolean enabled, IBinder binder)
    {
        this.enabled = enabled;
        this.binder = binder;
    }

    public final boolean getEnabled()
    {
        return enabled;
    }

    /**
     * Converts the raw binder through m5_2.t9 on each call; the raw binder itself is what gets
     * written to the Parcel.
     */
    public final j5_2 getBinderInterface()
    {
        return m5_2.t9(binder);
    }

    public static final Parcelable.Creator<ValueBinderParcel> CREATOR = new BinderParcelCreator();

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, getEnabled());
        SafeParcelWriter.writeIBinder(parcel, 2, binder, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
