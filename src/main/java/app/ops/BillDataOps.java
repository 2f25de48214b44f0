/*
 * Keeps the SQLite rows for bills, dishes, users and groups, and the join rows that link them, in
 * step with the relation lists cached on the entity objects. Each public method opens a
 * transaction and calls private helpers that write inside it. Some public methods, such as
 * removeDishesFromBill, are also called from another public method, so their transaction nests in
 * the caller's. The cached queries are static and shared by every caller; each use rebinds their
 * parameters first. Taking a user off a bill or a group can cascade: a user left with no bill and
 * no group is deleted.
 */
package app.ops;

import android.app.Application;
import android.database.sqlite.SQLiteConstraintException;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.dao.JoinBillsWithDishes;
import com.brarilor.mobile.splitcheck.dao.JoinBillsWithDishesDao;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithBills;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithBillsDao;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithDishes;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithDishesDao;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithGroup;
import com.brarilor.mobile.splitcheck.dao.JoinUsersWithGroupDao;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.dao.UserDao;
import com.brarilor.mobile.splitcheck.ui.App;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Query;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Every public method runs its work in a transaction, and endTransaction() sits in finally so it
 * runs even when the work throws. Exceptions are reported to Crashlytics and swallowed, so callers
 * see no failure unless a return value says so.
 */
public class BillDataOps {

    /**
     * These queries are built once, from the arguments of the first call, and kept for the life of
     * the process. Later calls rebind them with setParameter(index, value), where the index
     * follows the order of the where(...) conditions in the builder chain.
     */
    private static Query<User> userByNameQuery;
    private static Query<JoinUsersWithGroup> userGroupQuery;
    private static Query<JoinUsersWithBills> userBillQuery;
    private static Query<JoinUsersWithDishes> userDishQuery;
    private static Query<JoinUsersWithDishes> dishUsersQuery;
    private static Query<JoinBillsWithDishes> billDishQuery;
    private static Query<JoinBillsWithDishes> billDishesQuery;
    private static Query<JoinUsersWithDishes> dishUsersByIdsQuery;
    private static Query<JoinUsersWithBills> billUserQuery;


    /**
     * Returns true only when the name query finds a row. If the lookup throws, the exception is
     * recorded and false is returned.
     */
    public static boolean userNameExists(Application application, String userName) {
        boolean exists = false;
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            if (userByNameQuery == null) {
                userByNameQuery = ((App)application).a().getUserDao().queryBuilder().where(UserDao.Properties.Name.eq(userName)).build();
            } else
                userByNameQuery.setParameter(0, userName);
            // unique() returns one entity or null. Only a non-null result marks the name
            // as taken.
            User userWithName = userByNameQuery.unique();
            if (userWithName != null)
                exists = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
        return exists;
    }

    /**
     * Writes the group's current field values over its existing row. A failure is recorded and the
     * method returns normally.
     */
    public static void updateGroup(Application application, Group group) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            ((App)application).a().getGroupDao().update(group);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false only when the update breaks a database constraint, and that case is not
     * recorded. Any other exception is recorded and still returns true.
     */
    public static boolean updateUser(Application application, User user) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            ((App)application).a().getUserDao().update(user);
            db.setTransactionSuccessful();
            // Returning from inside try still runs finally, so endTransaction commits after the
            // success mark.
            return true;
        } catch (SQLiteConstraintException sce) {
            // The transaction was never marked successful, so endTransaction rolls the update
            // back.
            return false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Opens no transaction of its own and relies on the caller's.
     */
    private static void writeBill(Application application, Bill bill) {
        ((App)application).a().getBillDao().update(bill);
    }

    public static void updateBill(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            writeBill(application, bill);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the amount on the bill-user join row. billUserQuery is also used by getUserPaid, and
     * both bind bill id at index 0 and user id at index 1, matching the order of the where
     * conditions.
     */
    public static void setUserPaid(Application application, Bill bill, User user, BigDecimal paid) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            if (billUserQuery == null)
                billUserQuery = ((App)application).a().getJoinUsersWithBillsDao().queryBuilder().where(JoinUsersWithBillsDao.Properties.BillId
                        .eq(bill.getId())).where(JoinUsersWithBillsDao.Properties.UserId.eq(user.getId())).build();
            else {
                billUserQuery.setParameter(0, bill.getId());
                billUserQuery.setParameter(1, user.getId());
            }
            // If the user has no join row for this bill, get(0) throws. The exception is recorded
            // and nothing is written.
            JoinUsersWithBills userInBill = billUserQuery.list().get(0);
            userInBill.setPaid(paid);
            ((App)application).a().getJoinUsersWithBillsDao().update(userInBill);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Gives every dish in the bill exactly one link to each user of the bill. For example, a bill
     * with 2 dishes and 3 users ends with 6 dish-user rows.
     */
    public static void resetBillDishUsers(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            for (Dish dish : bill.getDishesInBill()) {
                // Old links are removed first, so earlier counts are replaced rather than added
                // to.
                removeDishUsers(application, dish.getId());
                linkUsersToDish(application, dish, bill.getUsersInBill());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * With an empty user list nothing is linked, but the dish's cached user list is still reset.
     */
    private static void linkUsersToDish(Application application, Dish dish, List<User> users) {
        if (users.size() > 0)
        {
            for (User user : users)
                linkUserToDish(application, user.getId(), dish.getId());
        }
        // Dropping the cached list makes the next read of the dish's users load the join rows
        // written above.
        dish.resetUsersEatingDish();
    }

    /**
     * Leaves every dish of the bill with no users. The dish rows and the bill links stay.
     */
    public static void resetDishUsers(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            for (Dish dish : bill.getDishesInBill()) {
                removeDishUsers(application, dish.getId());
                dish.resetUsersEatingDish();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    public static void updateDish(Application application, Dish dish) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            ((App)application).a().getDishDao().update(dish);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces all user links of one dish with one row per unit of each count, so a user's count
     * is the number of rows linking them to the dish.
     */
    public static void setDishUserCounts(Application application, Long dishId, Map<Long,Integer> userCounts) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            //remove all old associations
            removeDishUsers(application, dishId);

            // Example: {5=2, 7=0, 9=1} for dish 4 writes rows (5,4), (5,4) and (9,4), three in
            // all. A count of zero or below writes nothing.
            for (Map.Entry<Long, Integer> entry : userCounts.entrySet())
                if (entry.getValue() != 0)
                    for (int i=0; i < entry.getValue(); i++)
                        linkUserToDish(application, entry.getKey(), dishId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only the dish row. Links are added by the callers.
     */
    private static void insertDish(Application application, Dish dish) {
        ((App)application).a().getDishDao().insert(dish);
    }

    public static void addDishToBill(Application application, Bill bill, Dish dish, boolean linkWithUsers) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            // greenDAO's insert sets the new row id on the dish, and the bill link below reads
            // that id.
            insertDish(application, dish);
            ((App)application).a().getJoinBillsWithDishesDao().insert(new JoinBillsWithDishes(bill.getId(), dish.getId()));
            if (linkWithUsers) {
                linkUsersToDish(application, dish, bill.getUsersInBill());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * The rows are inserted in batches within the caller's transaction, and the new dishes are
     * then appended to the bill's cached dish list.
     */
    private static void insertDishesInBill(Application application, List<Dish> dishes, Bill bill, boolean linkWithUsers) {
        // Loaded before the new links are written, so adding to it below does not count them twice.
        List<Dish> dishesInBill = bill.getDishesInBill();
        ((App)application).a().getDishDao().insertInTx(dishes);
        List<JoinBillsWithDishes> list = new ArrayList<>();
        for (Dish dish : dishes) {

            // The links are built after insertInTx, so each dish already has its generated id.
            JoinBillsWithDishes link = new JoinBillsWithDishes();
            link.setBillId(bill.getId());
            link.setDishId(dish.getId());
            list.add(link);
            if (linkWithUsers) {
                linkUsersToDish(application, dish, bill.getUsersInBill());
            }
        }
        ((App) application).a().getJoinBillsWithDishesDao().insertInTx(list);
        // The cache is updated only after both batches are written.
        dishesInBill.addAll(dishes);

    }

    public static void addDishesToBill(Application application, List<Dish> dishes, Bill bill, boolean linkWithUsers) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            insertDishesInBill(application, dishes, bill, linkWithUsers);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    public static void insertGroup(Application application, Group group) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            ((App)application).a().getGroupDao().insert(group);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    private static void insertUser(Application application, User user) {
        ((App)application).a().getUserDao().insert(user);
    }

    /**
     * Adds one bill-user join row. When linkWithDishes is set, it also adds one link from the user
     * to every dish already in the bill.
     */
    public static void addUserToBill(Application application, Bill bill, User user, boolean isNewUser, boolean linkWithDishes) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            // A new user must be inserted first so that user.getId() has a value for the join
            // rows.
            if (isNewUser) {
                insertUser(application, user);
            }
            // The cached lists are loaded before the link rows are inserted, so that adding the
            // user to them does not count the user twice.
            List<User> usersInBill = bill.getUsersInBill();
            ((App)application).a().getJoinUsersWithBillsDao().insert(new JoinUsersWithBills(user.getId(), bill.getId()));
            usersInBill.add(user);
            if (linkWithDishes) {
                for (Dish dish : bill.getDishesInBill()) {
                    // Loaded before the link is written, as with the bill's user list, so the
                    // added user appears once.
                    List<User> usersEatingDish = dish.getUsersEatingDish();
                    linkUserToDish(application, user.getId(), dish.getId());
                    usersEatingDish.add(user);
                }
            }
            // Drops the user's cached bill list so that it reloads with this bill included.
            user.resetBillsWithUser();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a row even if the same pair already exists. Repeated rows are how setDishUserCounts
     * stores a count above one.
     */
    private static void linkUserToDish(Application application, Long userId, Long dishId) {
        ((App)application).a().getJoinUsersWithDishesDao().insert(new JoinUsersWithDishes(userId, dishId));
    }

    /**
     * Raises the user's count on the dish by one, even when the user is already linked.
     */
    public static void addUserToDish(Application application, Long userId, Long dishId) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            linkUserToDish(application, userId, dishId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false only on a constraint violation. The rollback then also undoes the insert of a
     * new user, because both writes share this transaction.
     */
    public static boolean addUserToGroup(Application application, Long groupId, boolean isNewUser, User user) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            if (isNewUser) {
                insertUser(application, user);
            }
            ((App)application).a().getJoinUsersWithGroupDao().insert(new JoinUsersWithGroup(user.getId(), groupId));
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteConstraintException sce) {
            return false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Names the bill with the localized title, a space, and the current date and time in the
     * default locale's format. Tax, discount and tips start at zero.
     */
    public static Bill createBill(Application application) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        Bill bill = null;
        try {
            bill = new Bill();
            Date date = new Date();
            String billName = application.getResources().getString(R.string.title_no_bill) + " " + DateFormat.getDateTimeInstance().format(date);
            bill.setName(billName);
            bill.setDate(date);
            bill.setTax(new BigDecimal(0));
            bill.setDiscount(new BigDecimal(0));
            bill.setTipsAmount(new BigDecimal(0));
            ((App)application).a().getBillDao().insert(bill);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Returns null on failure. finally still ends the transaction, and because it was not
            // marked successful the insert is rolled back.
            return null;
        }
        finally {
            db.endTransaction();
        }
        return bill;
    }

    /**
     * Deletes the bill's dish links, then the user links of those dishes, then the dish rows, and
     * empties the cached dish list.
     */
    public static void removeDishesFromBill(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            if (billDishesQuery == null)
                billDishesQuery = ((App)application).a().getJoinBillsWithDishesDao().queryBuilder().where(JoinBillsWithDishesDao.Properties.BillId.eq(bill.getId())).build();
            else
                billDishesQuery.setParameter(0, bill.getId());
            List<Long> dishesToDelete = new ArrayList<>();
            // Each dish id is collected while its bill link is deleted, so the later steps know
            // which dishes to remove.
            for (JoinBillsWithDishes dishLink : billDishesQuery.list()) {
                dishesToDelete.add(dishLink.getDishId());
                ((App)application).a().getJoinBillsWithDishesDao().delete(dishLink);
            }

            // With no links found nothing more is done, which also avoids building an IN query
            // from an empty list.
            if (dishesToDelete.size() > 0) {
                //remove all dishes users links first
                removeDishUsersByIds(application, dishesToDelete);

                //remove all dishes
                for (Long id : dishesToDelete)
                    ((App)application).a().getDishDao().deleteByKey(id);

                // The cache is cleared only when dishes were found and deleted.
                bill.getDishesInBill().clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Passing false keeps detachUserFromBill from calling User.deleteUser on the list this loop
     * walks. The list is cleared in one step afterwards.
     */
    private static void removeUsersFromBill(Application application, Bill bill) {
        for (User user : bill.getUsersInBill())
            detachUserFromBill(application, bill, user, false);
        bill.getUsersInBill().clear();
    }

    /**
     * Deletes every user link of one dish, binding the dish id at index 0.
     */
    private static void removeDishUsers(Application application, Long dishId) {
        if (dishUsersQuery == null)
            dishUsersQuery = ((App)application).a().getJoinUsersWithDishesDao().queryBuilder().where(JoinUsersWithDishesDao.Properties.DishId.eq(dishId)).build();
        else
            dishUsersQuery.setParameter(0, dishId);

        for (JoinUsersWithDishes dishUser : dishUsersQuery.list())
            ((App)application).a().getJoinUsersWithDishesDao().delete(dishUser);
    }

    /**
     * Dishes are removed first. That empties the cached dish list, so detaching each user finds no
     * dish links left to delete. Users are detached next, and any user left with no bill or group
     * is deleted. The bill row goes last.
     */
    public static void deleteBill(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            // The size checks load the cached lists, and only non-empty ones lead to the removal
            // steps.
            if (bill.getDishesInBill().size() != 0)
                removeDishesFromBill(application, bill);
            if (bill.getUsersInBill().size() != 0)
                removeUsersFromBill(application, bill);
            ((App)application).a().getBillDao().delete(bill);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Binds bill id at index 0 and dish id at index 1. Deletes the bill link, takes the dish out
     * of the bill's cache, deletes the dish's user links, and finally deletes the dish row.
     */
    public static void removeDishFromBill(Application application, Dish dish, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            if (billDishQuery == null)
                billDishQuery = ((App)application).a().getJoinBillsWithDishesDao().queryBuilder().where(JoinBillsWithDishesDao.Properties.BillId
                        .eq(bill.getId())).where(JoinBillsWithDishesDao.Properties.DishId.eq(dish.getId())).build();
            else {
                billDishQuery.setParameter(0, bill.getId());
                billDishQuery.setParameter(1, dish.getId());
            }
            ((App)application).a().getJoinBillsWithDishesDao().delete(billDishQuery.unique());
            bill.getDishesInBill().remove(dish);

            // A one-element list lets the IN-based helper serve a single dish.
            List<Long> dishes = new ArrayList<>(1);
            dishes.add(dish.getId());
            removeDishUsersByIds(application, dishes);

            //delete dish itself
            ((App)application).a().getDishDao().deleteByKey(dish.getId());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Detaches each member, which deletes any member who has no bill and is in no other group,
     * then deletes the group row.
     */
    public static void deleteGroup(Application application, Group group) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            for (User user : group.getUsers()) {
                detachUserFromGroup(application, group, user);
                // The loop goes on over the list it fetched at the start, so dropping the group's
                // cache here does not change what it visits.
                group.resetUsers();
            }
            ((App)application).a().getGroupDao().delete(group);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes only the user row. The callers remove the user's join rows beforehand.
     */
    private static void deleteUser(Application application, User user) {
        ((App)application).a().getUserDao().delete(user);
    }

    private static void removeDishUsersByIds(Application application, List<Long> ids) {
        // An IN query has one placeholder per id, so it is built anew for every list of ids.
        dishUsersByIdsQuery = ((App)application).a().getJoinUsersWithDishesDao().queryBuilder().where(JoinUsersWithDishesDao.Properties.DishId.in(ids)).build();

        // Each matching link row is deleted separately.
        for (JoinUsersWithDishes dishUser : dishUsersByIdsQuery.list())
            ((App)application).a().getJoinUsersWithDishesDao().delete(dishUser);
    }

    /**
     * Binds user id at index 0 and bill id at index 1, the reverse of billUserQuery's order.
     * Deletes the join row, updates the cached lists of the bill, the user and each dish, removes
     * the user's dish links on this bill, and may delete the user.
     */
    private static void detachUserFromBill(Application application, Bill bill, User user, boolean removeFromDB) {
        boolean deleteUser = false;
        if (userBillQuery == null)
            userBillQuery = ((App)application).a().getJoinUsersWithBillsDao().queryBuilder().where(JoinUsersWithBillsDao.Properties.UserId
                    .eq(user.getId())).where(JoinUsersWithBillsDao.Properties.BillId.eq(bill.getId())).build();
        else {
            userBillQuery.setParameter(0, user.getId());
            userBillQuery.setParameter(1, bill.getId());
        }
        ((App)application).a().getJoinUsersWithBillsDao().delete(userBillQuery.unique());
        // removeFromDB only decides whether User.deleteUser runs on the bill's cached user list.
        // The join row is deleted either way.
        if (removeFromDB)
            User.deleteUser(bill.getUsersInBill(), user.getId());
        // The bill-count check below reads the same list after this call.
        Bill.deleteBill(user.getBillsWithUser(), bill.getId());
        for (Dish dish : bill.getDishesInBill()) {
            // Removes all of the user's link rows for the dish, whatever their count.
            deleteUserDishLinks(application, dish.getId(), user.getId());
            User.deleteUser(dish.getUsersEatingDish(), user.getId());
        }

        // a user left without bills is deleted unless some group still holds it
        if (user.getBillsWithUser().size() == 0) {
            deleteUser = true;
            List<Group> groups = ((App) application).a().getGroupDao().loadAll();
            for (Group group : groups) {
                // The cache is dropped so that membership is read from the current join rows.
                group.resetUsers();
                if (group.getUsers().contains(user)) {
                    deleteUser = false;
                    break;
                }
            }
        }

        if (deleteUser) {
            deleteUser(application, user);
        }
    }

    /**
     * Takes the user off the bill and out of its cached user list. The user row is deleted only
     * when no bill or group still holds the user.
     */
    public static void removeUserFromBill(Application application, Bill bill, User user) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            detachUserFromBill(application, bill, user, true);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }

    }

    /**
     * Deletes every link row for the pair, so a count of 3 falls to 0. Binds user id at index 0
     * and dish id at index 1.
     */
    private static void deleteUserDishLinks(Application application, Long dishId, Long userId) {
        if (userDishQuery == null)
            userDishQuery = ((App)application).a().getJoinUsersWithDishesDao().queryBuilder().where(JoinUsersWithDishesDao.Properties.UserId
                    .eq(userId)).where(JoinUsersWithDishesDao.Properties.DishId.eq(dishId)).build();

        else {
            userDishQuery.setParameter(0, userId);
            userDishQuery.setParameter(1, dishId);
        }

        for (JoinUsersWithDishes joinObject : userDishQuery.list())
            ((App)application).a().getJoinUsersWithDishesDao().delete(joinObject);
    }

    /**
     * Removes the user from the dish completely, unlike addUserToDish, which adds only one row.
     */
    public static void removeUserFromDish(Application application, Long dishId, Long userId) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            deleteUserDishLinks(application, dishId, userId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    // returns true when the user is kept in the database
    private static boolean detachUserFromGroup(Application application, Group group, User user) {
        // A user who still has any bill is kept without checking groups.
        boolean userKept = true;
        if (userGroupQuery == null)
            userGroupQuery = ((App)application).a().getJoinUsersWithGroupDao().queryBuilder().where(JoinUsersWithGroupDao.Properties.UserId.eq(user.getId())).
                    where(JoinUsersWithGroupDao.Properties.GroupId.eq(group.getId())).build();
        else {
            userGroupQuery.setParameter(0, user.getId());
            userGroupQuery.setParameter(1, group.getId());
        }

        ((App) application).a().getJoinUsersWithGroupDao().delete(userGroupQuery.unique());
        // Dropped so that a later read of this group's users reloads without the removed user.
        group.resetUsers();

        if (user.getBillsWithUser().size() == 0) {
            userKept = false;
            // The user is deleted only when no group still lists them.
            for (Group groupFromList : ((App) application).a().getGroupDao().loadAll())
                if (groupFromList.getUsers().contains(user)) {
                    userKept = true;
                    break;
                }
        }

        if (!userKept) {
            deleteUser(application, user);
        }
        return userKept;
    }

    /**
     * Returns false when the user row was deleted, and also when the work failed.
     */
    public static boolean removeUserFromGroup(Application application, Group group, User user) {
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        boolean userKept = false;
        try {
            userKept = detachUserFromGroup(application, group, user);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
        return userKept;
    }

    /**
     * Returns zero when the stored amount is null, when the user has no row for this bill, or when
     * the lookup fails. Binds bill id at index 0 and user id at index 1, as setUserPaid does.
     */
    public static BigDecimal getUserPaid(Application application, Bill bill, User user) {
        BigDecimal paid = new BigDecimal(0);
        Database db = ((App)application).a().getDatabase();
        db.beginTransaction();
        try {
            if (billUserQuery == null)
                billUserQuery = ((App)application).a().getJoinUsersWithBillsDao().queryBuilder().where(JoinUsersWithBillsDao.Properties.BillId
                        .eq(bill.getId())).where(JoinUsersWithBillsDao.Properties.UserId.eq(user.getId())).build();
            else {
                billUserQuery.setParameter(0, bill.getId());
                billUserQuery.setParameter(1, user.getId());
            }
            JoinUsersWithBills userInBill = billUserQuery.list().get(0);
            BigDecimal result = userInBill.getPaid();
            if (result != null)
                paid = result;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            db.endTransaction();
        }
        return paid;
    }


}
