/*
 * Builds a version 1 database by raw SQL, with one row in each of its six tables, then opens it
 * with DbUpgradeHelper. Through a greenDAO session it checks that the schema reached
 * DaoMaster.SCHEMA_VERSION, that the old rows and their links read back, and that newer columns
 * and tables exist.
 */
package app.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.DaoMaster;
import com.brarilor.mobile.splitcheck.dao.DaoSession;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithBills;
import com.google.firebase.FirebaseApp;

import org.greenrobot.greendao.database.Database;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class DbUpgradeHelperTest {

    @After
    public void tearDown() {
        // Only Firebase is cleared here, since this test works on its own database file rather
        // than the app's session.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void versionOneDatabaseIsUpgradedToSixKeepingItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // old-db is the same name DbUpgradeHelper opens below, so the helper finds this database
        // instead of creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old-db"), null);
        old.execSQL("CREATE TABLE \"BILL\" (\"_id\" INTEGER PRIMARY KEY, \"NAME\" TEXT, \"DATE\" INTEGER, \"TAX\" TEXT, \"DISCOUNT\" TEXT, \"TIPS\" INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE \"DISH\" (\"_id\" INTEGER PRIMARY KEY, \"NAME\" TEXT, \"PRICE\" TEXT, \"NEGATIVE_PRICE\" INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE \"USER\" (\"_id\" INTEGER PRIMARY KEY, \"NAME\" TEXT UNIQUE)");
        old.execSQL("CREATE TABLE \"JOIN_BILLS_WITH_DISHES\" (\"_id\" INTEGER PRIMARY KEY, \"BILL_ID\" INTEGER, \"DISH_ID\" INTEGER)");
        old.execSQL("CREATE TABLE \"JOIN_USERS_WITH_BILLS\" (\"_id\" INTEGER PRIMARY KEY, \"USER_ID\" INTEGER, \"BILL_ID\" INTEGER)");
        old.execSQL("CREATE TABLE \"JOIN_USERS_WITH_DISHES\" (\"_id\" INTEGER PRIMARY KEY, \"USER_ID\" INTEGER, \"DISH_ID\" INTEGER)");
        old.execSQL("INSERT INTO BILL VALUES (1, 'Lunch', 0, '1.50', '0', 10)");
        old.execSQL("INSERT INTO DISH VALUES (1, 'Soup', '4.20', 0)");
        old.execSQL("INSERT INTO USER VALUES (1, 'Ann')");
        old.execSQL("INSERT INTO JOIN_BILLS_WITH_DISHES VALUES (1, 1, 1)");
        old.execSQL("INSERT INTO JOIN_USERS_WITH_BILLS VALUES (1, 1, 1)");
        old.execSQL("INSERT INTO JOIN_USERS_WITH_DISHES VALUES (1, 1, 1)");
        // A user version of 1, below SCHEMA_VERSION, is what makes opening the file run the
        // upgrade.
        old.setVersion(1);
        // Closing releases the file before the helper opens it.
        old.close();

        Database db = new DbUpgradeHelper(context, "old-db").getWritableDb();
        DaoSession session = new DaoMaster(db).newSession();

        assertEquals(DaoMaster.SCHEMA_VERSION, ((SQLiteDatabase) db.getRawDatabase()).getVersion());
        Bill bill = session.getBillDao().load(1L);
        assertEquals("Lunch", bill.getName());
        // TAX, stored as the text 1.50, comes back as a BigDecimal with its scale kept.
        assertEquals(new BigDecimal("1.50"), bill.getTax());
        assertEquals(10, bill.getTips());
        // Values the version 1 table never had read back empty: no tips amount, and a tax percent
        // of 0.
        assertNull(bill.getTipsAmount());
        assertEquals(0f, bill.getTaxPercentFloat(), 0f);
        assertEquals("Soup", bill.getDishesInBill().get(0).getName());
        assertEquals("Ann", bill.getDishesInBill().get(0).getUsersEatingDish().get(0).getName());
        JoinUsersWithBills link = session.getJoinUsersWithBillsDao().loadAll().get(0);
        // The paid flag on the user-bill link is likewise null after the upgrade.
        assertNull(link.getPaid());

        // Inserting a group shows that the GROUP table, absent in version 1, was created by the
        // upgrade.
        Group group = new Group();
        group.setName("Friends");
        session.getGroupDao().insert(group);
        assertEquals(1, session.getGroupDao().count());
    }
}
