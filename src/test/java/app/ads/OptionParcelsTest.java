/*
 * Checks that both option parcels survive a write to a Parcel and a read back through their
 * CREATOR, keeping the enabled flag and the very same Binder object.
 */
package app.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionParcelsTest {

    @Test
    public void optionParcelsWrittenAndReadBackKeepTheirValues() {
        Binder binder = new Binder();

        Parcel parcel = Parcel.obtain();
        new ValueBinderParcel(true, binder).writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; rewinding to 0 lets createFromParcel
        // read the fields from the start.
        parcel.setDataPosition(0);
        ValueBinderParcel valueBinder = ValueBinderParcel.CREATOR.createFromParcel(parcel);
        assertTrue(valueBinder.getEnabled());
        assertSame(binder, valueBinder.getBinderInterface().asBinder());

        // A fresh Parcel keeps the second object's fields from being read after the first one's.
        parcel = Parcel.obtain();
        new InterfaceParcel(true, null, binder).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InterfaceParcel interfaceParcel = InterfaceParcel.CREATOR.createFromParcel(parcel);
        assertTrue(interfaceParcel.getEnabled());
        assertNull("no callback stays no callback", interfaceParcel.getCallbackInterface());
        assertSame(binder, interfaceParcel.getBinderInterface().asBinder());
    }
}
