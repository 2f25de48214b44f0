/*
 * Exercises BillDataOps through the app's DAO session: linking users to bills and dishes, storing
 * per-user counts on a dish as repeated links, removing users, and deleting bills with everything
 * they own. Each test starts from a new bill held in the bill field, which addDish and addUser
 * write to. TestSupport.reset clears the cached queries afterwards.
 */
package app.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.DaoSession;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.brarilor.mobile.splitcheck.dao.Group;
import com.brarilor.mobile.splitcheck.dao.User;
import com.brarilor.mobile.splitcheck.ui.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BillDataOpsTest {

    private App app;
    private DaoSession session;
    private Bill bill;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        session = app.getDaoSession();
        bill = BillDataOps.createBill(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private Dish addDish(String name, String price) {
        Dish dish = new Dish();
        dish.setName(name);
        dish.setPrice(new BigDecimal(price));
        BillDataOps.addDishToBill(app, bill, dish, false);
        return dish;
    }

    private User addUser(String name) {
        User user = new User();
        user.setName(name);
        BillDataOps.addUserToBill(app, bill, user, true, true);
        return user;
    }

    @Test
    public void userAddedToSplitEquallyBillIsLinkedToEachDishOnce() {
        Dish soup = addDish("Soup", "4.00");
        User ann = addUser("Ann");

        // One user and one dish give exactly one user-to-dish link and one user-to-bill link, and
        // the latter points at Ann.
        assertEquals(1, bill.getUsersInBill().size());
        assertEquals(1, soup.getUsersEatingDish().size());
        assertEquals(1, session.getJoinUsersWithDishesDao().count());
        assertEquals(ann.getId(), session.getJoinUsersWithBillsDao().loadAll().get(0).getUserId());
    }

    @Test
    public void dishUserCountsAreStoredAsShares() {
        Dish pizza = addDish("Pizza", "9.00");
        User ann = addUser("Ann");
        User bob = addUser("Bob");
        Map<Long, Integer> counts = new HashMap<>();
        counts.put(ann.getId(), 2);
        counts.put(bob.getId(), 1);

        // Counts become repeated join rows: 2 for Ann and 1 for Bob give 3 links on the pizza.
        BillDataOps.setDishUserCounts(app, pizza.getId(), counts);
        // greenDAO caches the to-many list on the entity; resetting it makes the next get reload
        // the links just written.
        pizza.resetUsersEatingDish();

        assertEquals(3, pizza.getUsersEatingDish().size());
        List<Dish> annDishes = BillCalculator.dishesForUser(ann.getId(), bill.getDishesInBill());
        // Ann holds 2 of 3 shares, so her row is named with 2/3 and priced 9.00 * 2 / 3 = 6.00.
        assertEquals("Pizza (2/3)", annDishes.get(0).getName());
        assertEquals(new BigDecimal("6.00"), annDishes.get(0).getPrice());
    }

    @Test
    public void removingUserDeletesOnlyUsersNothingElseHolds() {
        addDish("Tea", "2.00");
        User ann = addUser("Ann");
        User bob = addUser("Bob");
        Group group = new Group();
        group.setName("Friends");
        BillDataOps.insertGroup(app, group);
        // Bob belongs to a group, and that keeps his User row once he leaves the bill.
        BillDataOps.addUserToGroup(app, group.getId(), false, bob);

        BillDataOps.removeUserFromBill(app, bill, ann);
        BillDataOps.removeUserFromBill(app, bill, bob);

        // Ann, held by nothing else, is deleted outright. Bob stays stored but, like Ann, loses
        // his bill and dish links.
        assertNull(session.getUserDao().load(ann.getId()));
        assertNotNull(session.getUserDao().load(bob.getId()));
        assertEquals(0, bill.getUsersInBill().size());
        assertEquals(0, session.getJoinUsersWithDishesDao().count());
    }

    @Test
    public void deletingBillsRemovesTheirDishesAndLinks() {
        addDish("Tea", "2.00");
        addDish("Cake", "3.50");
        addUser("Ann");
        // Pointing the bill field at a second bill makes the next addDish and addUser calls fill
        // it; a third bill stays empty.
        Bill first = bill;
        bill = BillDataOps.createBill(app);
        addDish("Soup", "4.00");
        addUser("Bob");
        Bill empty = BillDataOps.createBill(app);

        BillDataOps.deleteBill(app, first);
        // The first bill's two user-dish links, Ann with Tea and Ann with Cake, go with it; only
        // Bob's link to Soup remains.
        assertEquals(1, session.getJoinUsersWithDishesDao().count());
        BillDataOps.deleteBill(app, bill);

        // Only the empty bill survives. The dishes, every join table and the users of the deleted
        // bills are all gone.
        assertEquals(1, session.getBillDao().count());
        assertEquals(empty.getId(), session.getBillDao().loadAll().get(0).getId());
        assertEquals(0, session.getDishDao().count());
        assertEquals(0, session.getJoinBillsWithDishesDao().count());
        assertEquals(0, session.getJoinUsersWithBillsDao().count());
        assertEquals(0, session.getJoinUsersWithDishesDao().count());
        assertEquals(0, session.getUserDao().count());
    }
}
