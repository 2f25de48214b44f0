package com.brarilor.mobile.splitcheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.drawerlayout.widget.DrawerLayout;

import com.brarilor.mobile.splitcheck.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws IllegalAccessException {
        app.TestSupport.reset();
    }

    @Test
    public void appStartsWithToolbarAndDrawer() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDaoSession());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof crash.CrashReportingHandler);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(androidx.lifecycle.Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.fragment_container).getRootView()
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout) instanceof DrawerLayout);
    }
}
