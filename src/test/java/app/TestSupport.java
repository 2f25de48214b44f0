package app;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import app.ops.BillDataOps;

/** Clears what outlives one Robolectric test: Firebase's apps and BillDataOps' cached queries. */
public final class TestSupport {

    public static void reset() throws IllegalAccessException {
        FirebaseApp.clearInstancesForTest();
        for (Field field : BillDataOps.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
