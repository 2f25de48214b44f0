/*
 * Reads an InterfaceParcel from a SafeParcel: field 1 is the enabled flag, field 2 the callback
 * binder and field 3 the other binder, matching InterfaceParcel.writeToParcel.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class InterfaceParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel p) {
        int end = SafeParcelReader.validateObjectHeader(p);
        boolean enabled = false;
        IBinder callbackBinder = null;
        IBinder binder = null;

        // Loops until the header's end. Unknown field ids are skipped, so missing fields stay
        // false or null.
        while (p.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case (1) :
                    enabled = SafeParcelReader.readBoolean(p, header);
                    break;
                case (2) :
                    callbackBinder = SafeParcelReader.readIBinder(p, header);
                    break;
                case (3) :
                    binder = SafeParcelReader.readIBinder(p, header);
                    break;
                default :
                    SafeParcelReader.skipUnknownField(p, header);
            }
        }
        // Checks that reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(p, end);
        return new InterfaceParcel(enabled, callbackBinder, binder);
    }

    @Override
    public final Object[] newArray(int size)
    {
        // Array factory used when a Parcel holds an array of this type.
        return new InterfaceParcel[size];
    }
}
