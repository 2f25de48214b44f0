/*
 * Base loader that caches the last delivered result and starts a background load only when content
 * has been flagged as changed; reset stops loading and drops the cached result.
 */
package app.ocr;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Custom AsyncTaskLoader
 */
public abstract class DataLoader<T> extends AsyncTaskLoader<T> {

    private boolean delivered = false;
    private T result;

    public DataLoader(Context context) {
        super(context);
        // Flags content as changed so the first onStartLoading call forces a load.
        onContentChanged();
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        delivered = true;

        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (delivered) {
            result = null;
            delivered = false;
        }
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged()) {
            forceLoad();
        }
    }

}
