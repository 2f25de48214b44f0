/*
 * Starts the application and MainActivity under Robolectric, checks what startup sets up, and then
 * walks the navigation drawer. withText and tapDrawerItem find a drawer entry by its label, click
 * its nearest clickable ancestor and report which fragment class now fills fragment_container. The
 * drawer test marks onboarding as shown first, so the activity does not open on the intro.
 * TestSupport.reset runs after every test.
 */
package com.brarilor.mobile.splitcheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.brarilor.mobile.splitcheck.R;

import app.ops.PreferenceHelper;
import app.ui.AboutFragment;
import app.ui.GroupManageFragment;
import app.ui.HistoryFragment;
import app.ui.LanguageFragment;
import app.ui.ProOfferFragment;
import app.ui.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws IllegalAccessException {
        app.TestSupport.reset();
    }

    @Test
    public void appStartsWithToolbarAndDrawer() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Fetching the Application is enough to check that App built its DAO session and installed
        // crash.CrashReportingHandler as the default uncaught-exception handler.
        assertNotNull(app.getDaoSession());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof crash.CrashReportingHandler);

        // setup drives create, start, post-create, resume and visible, so the lifecycle must end
        // in RESUMED.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(androidx.lifecycle.Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.findViewById(R.id.toolbar));
        // The drawer layout is searched from the root view of the window rather than from the
        // content, and it must be an androidx DrawerLayout.
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.fragment_container).getRootView()
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout) instanceof DrawerLayout);
    }

    /**
     * A depth-first search that checks a view before its children, and the children in index
     * order; it returns the first TextView whose text equals text, or null. contentEquals compares
     * against any CharSequence, including styled text.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Class<?> tapDrawerItem(MainActivity activity, String name) {
        View item = withText(activity.getWindow().getDecorView(), name);
        // The label view itself may not handle clicks, so the loop climbs the parents until one
        // does. A label that is not found leaves item null, and this line then throws a
        // NullPointerException.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Idling runs the fragment transaction that the click started, so findFragmentById sees
        // the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackReturnsToHistory() {
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "onboardingPageShown", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The taps are chained without reopening the drawer, because each label is searched for
        // anywhere in the decor view.
        assertEquals(GroupManageFragment.class, tapDrawerItem(activity, "Groups"));
        assertEquals(LanguageFragment.class, tapDrawerItem(activity, "OCR languages"));
        assertEquals(SettingsFragment.class, tapDrawerItem(activity, "Settings"));
        assertEquals(AboutFragment.class, tapDrawerItem(activity, "About"));
        assertEquals(ProOfferFragment.class, tapDrawerItem(activity, "Upgrade to Pro"));
        assertEquals(DishesFragment.class, tapDrawerItem(activity, "New check"));

        // Back from the new check lands on history rather than on any of the drawer screens opened
        // before it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HistoryFragment.class,
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }
}
