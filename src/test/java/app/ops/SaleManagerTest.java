/*
 * Tests the sale window that SaleManager keeps in preferences. Starting a sale stores a start and
 * an end, a restart opens the window at once, and writing a past end closes it. Each step is
 * checked through isSaleUpcoming, isSaleActive and getSaleMode.
 */
package app.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SaleManagerTest {

    @After
    public void tearDown() throws IllegalAccessException {
        TestSupport.reset();
    }

    @Test
    public void saleWindowOpensAfterTheDelayAndItsEndStopsTheSale() {
        Context context = RuntimeEnvironment.getApplication();
        SaleManager.startSale(context);
        long start = PreferenceHelper.getLong2(context, "start_of_sale");
        // The start must lie 5 days ahead, which is 432,000,000 ms. The 1000 ms tolerance covers
        // the time between the write and this reading of the clock.
        assertEquals(5 * 24 * 3600_000L, start - System.currentTimeMillis(), 1000);
        assertEquals(48 * 3600_000L, PreferenceHelper.getLong2(context, "endOfSale") - start);
        assertTrue(SaleManager.isSaleUpcoming(context));
        assertFalse(SaleManager.isSaleActive(context));
        assertEquals(1, SaleManager.getSaleMode(context));

        // Restarting moves the window so that it is open now.
        SaleManager.restartSale(context);
        assertTrue(SaleManager.isSaleActive(context));
        assertFalse(SaleManager.isSaleUpcoming(context));
        assertEquals("a restart keeps the mode", 1, SaleManager.getSaleMode(context));

        // An end one millisecond in the past is enough to close the window.
        PreferenceHelper.putLong2(context, "endOfSale", System.currentTimeMillis() - 1);
        assertFalse(SaleManager.isSaleActive(context));
        assertEquals("an ended sale has no mode", 0, SaleManager.getSaleMode(context));
    }
}
