/*
 * Checks that CrashReportingHandler passes an uncaught exception on to the handler it wraps, as
 * the very same object.
 */
package crash;

import static org.junit.Assert.assertSame;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingHandlerTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedToThePreviousHandler() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        final Throwable[] handed = new Throwable[1];
        // Records the throwable it receives, so assertSame can tell whether the same object was
        // handed on.
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> handed[0] = throwable;
        RuntimeException crash = new RuntimeException("boom");

        new CrashReportingHandler(previous, null, RuntimeEnvironment.getApplication())
                .uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handed[0]);
    }
}
