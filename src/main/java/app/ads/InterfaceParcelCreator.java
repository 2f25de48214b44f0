package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads an InterfaceParcel; ids 1 to 3 match InterfaceParcel.writeToParcel and other ids are
 * skipped.
 */
public final class InterfaceParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel p) {
        int sp = SafeParcelReader.z(p);
        boolean enabled = false;
        IBinder callbackBinder = null;
        IBinder binder = null;

        while (p.dataPosition() < sp) {
            int dp = SafeParcelReader.s(p);
            switch (SafeParcelReader.m(dp)) {
                case (1) :
                    enabled = SafeParcelReader.n(p, dp);
                    break;
                case (2) :
                    callbackBinder = SafeParcelReader.t(p, dp);
                    break;
                case (3) :
                    binder = SafeParcelReader.t(p, dp);
                    break;
                default :
                    SafeParcelReader.y(p, dp);
            }
        }
        SafeParcelReader.l(p, sp);
        // A missing field 2 yields a null callback binder, which the constructor keeps as null.
        return new InterfaceParcel(enabled, callbackBinder, binder);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new InterfaceParcel[size];
    }
}
