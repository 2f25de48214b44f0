/*
 * Upgrades the greenDAO SQLite schema step by step. Each step carries the schema version it
 * introduces, and getUpgradeSteps returns them sorted by that version. onUpgrade applies, in that
 * order, every step whose version is greater than oldVersion. Upgrading from version 3, for
 * example, runs the tips, discount/tax and tax-float steps (versions 4, 5 and 6). A new schema
 * change needs a step with the next version added to the list.
 */
package app.ops;

import android.content.Context;
import android.util.Log;

import com.brarilor.mobile.splitcheck.dao.DaoMaster;
import com.brarilor.mobile.splitcheck.dao.GroupDao;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithGroupDao;

import org.greenrobot.greendao.database.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DbUpgradeHelper extends DaoMaster.OpenHelper {
  public DbUpgradeHelper(Context context, String name) {
    super(context, name);
  }

  private List<UpgradeStep> getUpgradeSteps() {
    List<UpgradeStep> steps = new ArrayList<UpgradeStep>();
    steps.add(new CreateTablesUpgrade());

    // add additional steps here
    steps.add(new SplitEquallyUpgrade());
    steps.add(new TipsUpgrade());
    steps.add(new DiscountTaxUpgrade());
    steps.add(new TaxFloatUpgrade());

    // Sorting by version makes the add order irrelevant; Collections.sort is stable, so equal
    // versions keep their insertion order.
    Collections.sort(steps, new Comparator<UpgradeStep>() {
      @Override
      public int compare(UpgradeStep step1, UpgradeStep step2) {
        return step1.getVersion().compareTo(step2.getVersion());
      }
    });
    return steps;
  }

  /**
   * getVersion is the schema number the step brings the database to, and apply runs that step's
   * DDL.
   */
  private interface UpgradeStep {
    public Integer getVersion();

    public void apply(Database db);
  }

  private static class CreateTablesUpgrade implements UpgradeStep {
    /**
     * Creates the database tables for this version
     */
    @Override
    public void apply(Database db) {
      // Passing true creates the tables only if they do not exist, so rerunning this on a database
      // that already has them is harmless.
      GroupDao.createTable(db, true);
      JoinUsersWithGroupDao.createTable(db, true);
    }

    @Override
    public Integer getVersion() {
      return 2;
    }
  }

  private static class SplitEquallyUpgrade implements UpgradeStep {

    @Override
    public void apply(Database db) {
      // ADD COLUMN leaves existing rows with null in the new columns.
      db.execSQL("ALTER TABLE BILL ADD COLUMN \"IS_SPLIT_EQUALLY\" INTEGER;");
      db.execSQL("ALTER TABLE JOIN_USERS_WITH_BILLS ADD COLUMN \"PAID\" TEXT;");
    }

    @Override
    public Integer getVersion() {
      return 3;
    }
  }

  private static class TipsUpgrade implements UpgradeStep {

      @Override
      public void apply(Database db) {
          db.execSQL("ALTER TABLE BILL ADD COLUMN \"TIPS_AMOUNT\" TEXT;");
      }

      @Override
      public Integer getVersion() {
          return 4;
      }
  }

  private static class DiscountTaxUpgrade implements UpgradeStep {

      @Override
      public void apply(Database db) {
          db.execSQL("ALTER TABLE BILL ADD COLUMN \"DISCOUNT_PERCENT\" INTEGER;");
          db.execSQL("ALTER TABLE BILL ADD COLUMN \"TAX_PERCENT\" INTEGER;");
      }

      @Override
      public Integer getVersion() {
          return 5;
      }
  }

    private static class TaxFloatUpgrade implements UpgradeStep {

        @Override
        public void apply(Database db) {
            db.execSQL("ALTER TABLE BILL ADD COLUMN \"TAX_PERCENT_FLOAT\" FLOAT;");
        }

        @Override
        public Integer getVersion() {
            return 6;
        }
    }

  @Override
  public void onUpgrade(Database db, int oldVersion, int newVersion) {
    Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " with DatabaseUpgradeHelper");
    for (UpgradeStep upgradeStep : getUpgradeSteps()) {
      if (oldVersion < upgradeStep.getVersion()) {
        upgradeStep.apply(db);
      }
    }
  }
}
