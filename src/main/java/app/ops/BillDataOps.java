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

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Every public method runs its work between db.h() and db.s(), and db.s() sits in finally so it
 * runs even when the work throws. Exceptions are reported to Crashlytics and swallowed, so callers
 * see no failure unless a return value says so.
 */
public class BillDataOps {

    /**
     * These queries are built once, from the arguments of the first call, and kept for the life of
     * the process. Later calls rebind their parameters with i(index, value), where the index
     * follows the order of the r(...) conditions in the builder chain.
     */
    private static q9.e_2<User> userByNameQuery;
    private static q9.e_2<JoinUsersWithGroup> userGroupQuery;
    private static q9.e_2<JoinUsersWithBills> userBillQuery;
    private static q9.e_2<JoinUsersWithDishes> userDishQuery;
    private static q9.e_2<JoinUsersWithDishes> dishUsersQuery;
    private static q9.e_2<JoinBillsWithDishes> billDishQuery;
    private static q9.e_2<JoinBillsWithDishes> billDishesQuery;
    private static q9.e_2<JoinUsersWithDishes> dishUsersByIdsQuery;
    private static q9.e_2<JoinUsersWithBills> billUserQuery;


    public static boolean userNameExists(Application application, String userName) {
        boolean exists = false;
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            if (userByNameQuery == null) {
                // On the first call the name is baked into the built query, so no rebinding is
                // needed here.
                userByNameQuery = ((App)application).a().getUserDao().queryBuilder().r(UserDao.Properties.Name.a(userName)).d();
            } else
                userByNameQuery.i(0, userName);
            // j() is read as returning one entity or null. Only a non-null result marks the name
            // as taken.
            User userWithName = userByNameQuery.j();
            if (userWithName != null)
                exists = true;
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
        return exists;
    }

    public static void updateGroup(Application application, Group group) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            ((App)application).a().getGroupDao().update(group);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * Returns false only on a constraint violation, such as a duplicate unique column. Any other
     * failure is logged and still returns true, so false means just "rejected by a constraint".
     */
    public static boolean updateUser(Application application, User user) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            ((App)application).a().getUserDao().update(user);
            db.r();
            return true;
        } catch (SQLiteConstraintException sce) {
            return false;
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
            return true;
        }
        finally {
            db.s();
        }
    }

    private static void writeBill(Application application, Bill bill) {
        ((App)application).a().getBillDao().update(bill);
    }

    public static void updateBill(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            writeBill(application, bill);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * billUserQuery is shared with getUserPaid. Both methods must bind BillId at index 0 and
     * UserId at index 1, matching the builder order.
     */
    public static void setUserPaid(Application application, Bill bill, User user, BigDecimal paid) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            if (billUserQuery == null)
                billUserQuery = ((App)application).a().getJoinUsersWithBillsDao().queryBuilder().r(JoinUsersWithBillsDao.Properties.BillId
                        .a(bill.getId())).r(JoinUsersWithBillsDao.Properties.UserId.a(user.getId())).d();
            else {
                billUserQuery.i(0, bill.getId());
                billUserQuery.i(1, user.getId());
            }
            // get(0) expects exactly one link row for this bill and user. With no row it throws,
            // and the paid value is left unchanged.
            JoinUsersWithBills userInBill = billUserQuery.h().get(0);
            userInBill.setPaid(paid);
            ((App)application).a().getJoinUsersWithBillsDao().update(userInBill);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * Every dish in the bill ends up shared by every user in the bill. Old links are removed
     * first, so repeated calls do not multiply rows.
     */
    public static void resetBillDishUsers(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            for (Dish dish : bill.getDishesInBill()) {
                removeDishUsers(application, dish.getId());
                linkUsersToDish(application, dish, bill.getUsersInBill());
            }
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * With an empty user list nothing is linked and the dish's cached user list is not reset
     * either.
     */
    private static void linkUsersToDish(Application application, Dish dish, List<User> users) {
        if (users.size() > 0)
        {
            for (User user : users)
                linkUserToDish(application, user.getId(), dish.getId());
            // The cached list on the dish is reset after the inserts, so its next read reflects
            // the new link rows.
            dish.resetUsersEatingDish();
        }
    }

    /**
     * Unlike resetBillDishUsers, this leaves every dish in the bill with no users at all.
     */
    public static void resetDishUsers(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            for (Dish dish : bill.getDishesInBill()) {
                removeDishUsers(application, dish.getId());
                dish.resetUsersEatingDish();
            }
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    public static void updateDish(Application application, Dish dish) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            ((App)application).a().getDishDao().update(dish);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * A count is stored as that many identical link rows. For example, {5: 2, 7: 0} inserts two
     * rows for user 5 and none for user 7. Counts of zero or less add nothing.
     */
    public static void setDishUserCounts(Application application, Long dishId, Map<Long,Integer> userCounts) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            //remove all old associations
            removeDishUsers(application, dishId);

            for (Map.Entry<Long, Integer> entry : userCounts.entrySet())
                if (entry.getValue() != 0)
                    for (int i=0; i < entry.getValue(); i++)
                        linkUserToDish(application, entry.getKey(), dishId);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    private static void insertDish(Application application, Dish dish) {
        ((App)application).a().getDishDao().insert(dish);
    }

    public static void addDishToBill(Application application, Bill bill, Dish dish, boolean linkWithUsers) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            // The dish is inserted first so that dish.getId() holds the new key before the bill
            // link is built from it.
            insertDish(application, dish);
            ((App)application).a().getJoinBillsWithDishesDao().insert(new JoinBillsWithDishes(bill.getId(), dish.getId()));
            if (linkWithUsers) {
                linkUsersToDish(application, dish, bill.getUsersInBill());
            }
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * Dishes are inserted before the loop so each dish has an id when its bill link and user links
     * are created.
     */
    private static void insertDishesInBill(Application application, List<Dish> dishes, Bill bill, boolean linkWithUsers) {
        ((App)application).a().getDishDao().insertInTx(dishes);
        List<JoinBillsWithDishes> list = new ArrayList<>();
        for (Dish dish : dishes) {

            JoinBillsWithDishes link = new JoinBillsWithDishes();
            link.setBillId(bill.getId());
            link.setDishId(dish.getId());
            list.add(link);
            if (linkWithUsers) {
                linkUsersToDish(application, dish, bill.getUsersInBill());
            }
        }
        ((App) application).a().getJoinBillsWithDishesDao().insertInTx(list);
        // The in-memory list is updated by hand to match the rows just written.
        bill.getDishesInBill().addAll(dishes);

    }

    public static void addDishesToBill(Application application, List<Dish> dishes, Bill bill, boolean linkWithUsers) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            insertDishesInBill(application, dishes, bill, linkWithUsers);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    public static void insertGroup(Application application, Group group) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            ((App)application).a().getGroupDao().insert(group);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    private static void insertUser(Application application, User user) {
        ((App)application).a().getUserDao().insert(user);
    }

    /**
     * A new user is inserted before the bill link so that user.getId() is set. If isNewUser is
     * false, the user must already have an id.
     */
    public static void addUserToBill(Application application, Bill bill, User user, boolean isNewUser, boolean linkWithDishes) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            if (isNewUser) {
                insertUser(application, user);
            }
            ((App)application).a().getJoinUsersWithBillsDao().insert(new JoinUsersWithBills(user.getId(), bill.getId()));
            bill.getUsersInBill().add(user);
            if (linkWithDishes) {
                for (Dish dish : bill.getDishesInBill()) {
                    linkUserToDish(application, user.getId(), dish.getId());
                    // The dish's cached user list is kept in step with the link row just inserted.
                    dish.getUsersEatingDish().add(user);
                }
            }
            // The user's cached bill list is reset so it is reloaded with the new bill on its next
            // read.
            user.resetBillsWithUser();
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    private static void linkUserToDish(Application application, Long userId, Long dishId) {
        ((App)application).a().getJoinUsersWithDishesDao().insert(new JoinUsersWithDishes(userId, dishId));
    }

    public static void addUserToDish(Application application, Long userId, Long dishId) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            linkUserToDish(application, userId, dishId);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * Returns false only on a constraint violation, for example the user already being in the
     * group. Other failures are logged and return true.
     */
    public static boolean addUserToGroup(Application application, Long groupId, boolean isNewUser, User user) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            if (isNewUser) {
                insertUser(application, user);
            }
            ((App)application).a().getJoinUsersWithGroupDao().insert(new JoinUsersWithGroup(user.getId(), groupId));
            db.r();
            return true;
        } catch (SQLiteConstraintException sce) {
            return false;
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
            return true;
        }
        finally {
            db.s();
        }
    }

    public static Bill createBill(Application application) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        Bill bill = null;
        try {
            bill = new Bill();
            Date date = new Date();
            // The default name is the localized title plus the current date and time in the device
            // locale.
            String billName = application.getResources().getString(R.string.title_no_bill) + " " + DateFormat.getDateTimeInstance().format(date);
            bill.setName(billName);
            bill.setDate(date);
            // Tax, discount and tips start at zero rather than null.
            bill.setTax(new BigDecimal(0));
            bill.setDiscount(new BigDecimal(0));
            bill.setTipsAmount(new BigDecimal(0));
            ((App)application).a().getBillDao().insert(bill);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
            // Callers get null when the insert fails.
            return null;
        }
        finally {
            db.s();
        }
        return bill;
    }

    public static void removeDishesFromBill(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            if (billDishesQuery == null)
                billDishesQuery = ((App)application).a().getJoinBillsWithDishesDao().queryBuilder().r(JoinBillsWithDishesDao.Properties.BillId.a(bill.getId())).d();
            else
                billDishesQuery.i(0, bill.getId());
            List<Long> dishesToDelete = new ArrayList<>();
            // Dish ids are collected before their bill links are deleted, because nothing else
            // records which dishes belonged to this bill afterwards.
            for (JoinBillsWithDishes dishLink : billDishesQuery.h()) {
                dishesToDelete.add(dishLink.getDishId());
                ((App)application).a().getJoinBillsWithDishesDao().delete(dishLink);
            }

            if (dishesToDelete.size() > 0) {
                //remove all dishes users links first
                removeDishUsersByIds(application, dishesToDelete);

                //remove all dishes
                for (Long id : dishesToDelete)
                    ((App)application).a().getDishDao().deleteByKey(id);

                bill.getDishesInBill().clear();;
            }
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    /**
     * detachUserFromBill is called with removeFromDB false because this loop is iterating
     * getUsersInBill. The list is cleared in one step after the loop instead.
     */
    private static void removeUsersFromBill(Application application, Bill bill) {
        for (User user : bill.getUsersInBill())
            detachUserFromBill(application, bill, user, false);
        bill.getUsersInBill().clear();
    }

    /**
     * Deletes every user link for the dish. No transaction is opened here, so this relies on the
     * caller's.
     */
    private static void removeDishUsers(Application application, Long dishId) {
        if (dishUsersQuery == null)
            dishUsersQuery = ((App)application).a().getJoinUsersWithDishesDao().queryBuilder().r(JoinUsersWithDishesDao.Properties.DishId.a(dishId)).d();
        else
            dishUsersQuery.i(0, dishId);

        for (JoinUsersWithDishes dishUser : dishUsersQuery.h())
            ((App)application).a().getJoinUsersWithDishesDao().delete(dishUser);
    }

    public static void deleteBill(Application application, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            // Dishes are removed before users. The dish list is then empty, so detaching each user
            // has no dish links left to walk.
            if (bill.getDishesInBill().size() != 0)
                removeDishesFromBill(application, bill);
            if (bill.getUsersInBill().size() != 0)
                removeUsersFromBill(application, bill);
            ((App)application).a().getBillDao().delete(bill);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    public static void removeDishFromBill(Application application, Dish dish, Bill bill) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            if (billDishQuery == null)
                billDishQuery = ((App)application).a().getJoinBillsWithDishesDao().queryBuilder().r(JoinBillsWithDishesDao.Properties.BillId
                        .a(bill.getId())).r(JoinBillsWithDishesDao.Properties.DishId.a(dish.getId())).d();
            else {
                billDishQuery.i(0, bill.getId());
                billDishQuery.i(1, dish.getId());
            }
            ((App)application).a().getJoinBillsWithDishesDao().delete(billDishQuery.j());
            // The in-memory list is kept in step with the deleted bill link.
            bill.getDishesInBill().remove(dish);

            List<Long> dishes = new ArrayList<>(1);
            dishes.add(dish.getId());
            removeDishUsersByIds(application, dishes);

            //delete dish itself
            ((App)application).a().getDishDao().deleteByKey(dish.getId());
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    public static void deleteGroup(Application application, Group group) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            for (User user : group.getUsers()) {
                detachUserFromGroup(application, group, user);
                group.resetUsers();
            }
            ((App)application).a().getGroupDao().delete(group);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    private static void deleteUser(Application application, User user) {
        ((App)application).a().getUserDao().delete(user);
    }

    /**
     * Runs one query over all the given dish ids and deletes each matching link row. No
     * transaction is opened here.
     */
    private static void removeDishUsersByIds(Application application, List<Long> ids) {
        if (dishUsersByIdsQuery == null)
            dishUsersByIdsQuery = ((App)application).a().getJoinUsersWithDishesDao().queryBuilder().r(JoinUsersWithDishesDao.Properties.DishId.b(ids)).d();
        else
            dishUsersByIdsQuery.i(0, ids);

        for (JoinUsersWithDishes dishUser : dishUsersByIdsQuery.h())
            ((App)application).a().getJoinUsersWithDishesDao().delete(dishUser);
    }

    /**
     * removeFromDB only controls removal from the bill's in-memory user list. The join row is
     * always deleted. The user row itself is deleted only when it is left with no bills and no
     * group.
     */
    private static void detachUserFromBill(Application application, Bill bill, User user, boolean removeFromDB) {
        boolean deleteUser = false;
        if (userBillQuery == null)
            userBillQuery = ((App)application).a().getJoinUsersWithBillsDao().queryBuilder().r(JoinUsersWithBillsDao.Properties.UserId
                    .a(user.getId())).r(JoinUsersWithBillsDao.Properties.BillId.a(bill.getId())).d();
        else {
            userBillQuery.i(0, user.getId());
            userBillQuery.i(1, bill.getId());
        }
        ((App)application).a().getJoinUsersWithBillsDao().delete(userBillQuery.j());
        if (removeFromDB)
            User.deleteUser(bill.getUsersInBill(), user.getId());
        // This removes the bill from the user's cached list, so the size check below sees the
        // state after detaching.
        Bill.deleteBill(user.getBillsWithUser(), bill.getId());
        for (Dish dish : bill.getDishesInBill()) {
            deleteUserDishLinks(application, dish.getId(), user.getId());
            User.deleteUser(dish.getUsersEatingDish(), user.getId());
        }

        // a user left without bills is deleted unless some group still holds it
        if (user.getBillsWithUser().size() == 0) {
            deleteUser = true;
            List<Group> groups = ((App) application).a().getGroupDao().loadAll();
            for (Group group : groups) {
                // Each group's users are reloaded before the check, so the membership test does
                // not rely on a stale cached list.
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

    public static void removeUserFromBill(Application application, Bill bill, User user) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            detachUserFromBill(application, bill, user, true);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }

    }

    /**
     * Deletes every link row for this user and dish, including duplicate rows created by counts
     * above one.
     */
    private static void deleteUserDishLinks(Application application, Long dishId, Long userId) {
        if (userDishQuery == null)
            userDishQuery = ((App)application).a().getJoinUsersWithDishesDao().queryBuilder().r(JoinUsersWithDishesDao.Properties.UserId
                    .a(userId)).r(JoinUsersWithDishesDao.Properties.DishId.a(dishId)).d();

        else {
            userDishQuery.i(0, userId);
            userDishQuery.i(1, dishId);
        }

        for (JoinUsersWithDishes joinObject : userDishQuery.h())
            ((App)application).a().getJoinUsersWithDishesDao().delete(joinObject);
    }

    public static void removeUserFromDish(Application application, Long dishId, Long userId) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            deleteUserDishLinks(application, dishId, userId);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
    }

    // returns true when the user is kept in the database
    private static boolean detachUserFromGroup(Application application, Group group, User user) {
        boolean userKept = true;
        if (userGroupQuery == null)
            userGroupQuery = ((App)application).a().getJoinUsersWithGroupDao().queryBuilder().r(JoinUsersWithGroupDao.Properties.UserId.a(user.getId())).
                    r(JoinUsersWithGroupDao.Properties.GroupId.a(group.getId())).d();
        else {
            userGroupQuery.i(0, user.getId());
            userGroupQuery.i(1, group.getId());
        }

        ((App) application).a().getJoinUsersWithGroupDao().delete(userGroupQuery.j());
        // Reloads this group's users so the membership scan below no longer counts the link just
        // deleted.
        group.resetUsers();

        if (user.getBillsWithUser().size() == 0) {
            userKept = false;
            outer:
            for (Group groupFromList : ((App) application).a().getGroupDao().loadAll())
                if (groupFromList.getUsers().contains(user)) {
                    userKept = true;
                    break outer;
                }
        }

        if (!userKept) {
            deleteUser(application, user);
        }
        return userKept;
    }

    public static boolean removeUserFromGroup(Application application, Group group, User user) {
        Database db = ((App)application).a().getDatabase();
        db.h();
        // Returns false when detaching fails, as well as when the user row was deleted.
        boolean userKept = false;
        try {
            userKept = detachUserFromGroup(application, group, user);
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
        return userKept;
    }

    public static BigDecimal getUserPaid(Application application, Bill bill, User user) {
        // Returns zero when no paid value is stored, or when the lookup fails.
        BigDecimal paid = new BigDecimal(0);
        Database db = ((App)application).a().getDatabase();
        db.h();
        try {
            if (billUserQuery == null)
                billUserQuery = ((App)application).a().getJoinUsersWithBillsDao().queryBuilder().r(JoinUsersWithBillsDao.Properties.BillId
                        .a(bill.getId())).r(JoinUsersWithBillsDao.Properties.UserId.a(user.getId())).d();
            else {
                // Same binding order as setUserPaid, because the two methods share billUserQuery.
                billUserQuery.i(0, bill.getId());
                billUserQuery.i(1, user.getId());
            }
            JoinUsersWithBills userInBill = billUserQuery.h().get(0);
            BigDecimal result = userInBill.getPaid();
            if (result != null)
                paid = result;
            db.r();
        } catch (Exception e) {
            FirebaseCrashlytics.a().c(e);
        }
        finally {
            db.s();
        }
        return paid;
    }


}
