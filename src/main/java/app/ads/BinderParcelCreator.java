/*
 * Rebuilds a ValueBinderParcel from a SafeParcel-formatted Parcel. Field 1 is read as the enabled
 * flag and field 2 as the binder, the same ids ValueBinderParcel.writeToParcel writes.
 */
package app.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BinderParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel p) {
        int end = SafeParcelReader.validateObjectHeader(p);
        IBinder binder = null;
        boolean enabled = false;

        // Fields may arrive in any order and unknown ids are skipped. Absent fields keep their
        // defaults of false and null.
        while (p.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case (1) :
                    enabled = SafeParcelReader.readBoolean(p, header);
                    break;
                case (2) :
                    binder = SafeParcelReader.readIBinder(p, header);
                    break;
                default :
                    SafeParcelReader.skipUnknownField(p, header);
            }
        }
        // Checks that reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(p, end);
        return new ValueBinderParcel(enabled, binder);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new ValueBinderParcel[size];
    }
}
