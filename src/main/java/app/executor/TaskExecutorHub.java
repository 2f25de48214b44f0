/*
 * Gives one shared TaskExecutor that forwards every call to a delegate, which the constructor sets
 * to a DefaultTaskExecutor. The instance is created lazily by getInstance with double-checked
 * locking. The two static Executor adapters let code that wants a plain Executor reach the hub's
 * disk-IO and main-thread paths.
 */
package app.executor;

import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import java.util.concurrent.Executor;

public class TaskExecutorHub extends TaskExecutor {
    /**
     * volatile is what makes the unlocked read in getInstance see a fully built object, not a
     * partly constructed one.
     */
    private static volatile TaskExecutorHub instance;

    /**
     * Looks up the hub on every execute, so this field can be handed out before any instance
     * exists.
     */
    private static final Executor diskIoExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            getInstance().executeOnDiskIO(runnable);
        }
    };
    private static final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            getInstance().postToMainThread(runnable);
        }
    };

    /**
     * The default executor is kept apart from the active delegate so the active one can differ while
     * the default stays available.
     */
    private TaskExecutor defaultDelegate;
    private TaskExecutor delegate;

    private TaskExecutorHub() {
        defaultDelegate = new DefaultTaskExecutor();
        delegate = defaultDelegate;
    }

    public static Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    /**
     * The fast path skips the lock once the instance is set. The null check is repeated inside the
     * lock so that two threads racing on the first call still create only one hub.
     */
    public static TaskExecutorHub getInstance() {
        if (instance != null) return instance;
        synchronized (TaskExecutorHub.class) {
            if (instance == null) instance = new TaskExecutorHub();
        }
        return instance;
    }

    public static Executor getDiskIoExecutor() {
        return diskIoExecutor;
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        delegate.postToMainThread(runnable);
    }

    @Override
    public boolean isMainThread() {
        return delegate.isMainThread();
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        delegate.executeOnDiskIO(runnable);
    }
}
