package crash;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Default uncaught-exception handler: reports the exception to Crashlytics, then hands it on to
 * the handlers that were installed before it (either may be null).
 */
public class CrashReportingHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler first;
    private final Thread.UncaughtExceptionHandler second;

    public CrashReportingHandler(Thread.UncaughtExceptionHandler first, Thread.UncaughtExceptionHandler second, Context context) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Recorded before handing on, since a chained handler may end the process and nothing
        // after it would run.
        FirebaseCrashlytics.getInstance().recordException(throwable);
        // The first handler runs before the second; each is skipped when null.
        if (first != null) {
            first.uncaughtException(thread, throwable);
        }
        if (second != null) {
            second.uncaughtException(thread, throwable);
        }
    }
}
