package app.ocr;

import com.brarilor.mobile.splitcheck.dao.Language;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class LanguageLoader extends DataLoader<List<Language>> {

    private final WeakReference<MainActivity> activityRef;

    public LanguageLoader(MainActivity context) {
        super(context);
        activityRef = new WeakReference<>(context);
    }

    @Override
    public List<Language> loadInBackground() {
        // Runs off the main thread; the weak reference keeps this loader from holding the activity
        // alive.
        MainActivity activity = activityRef.get();
        List<Language> langs = activity.getLanguages();
        return langs;
    }
}
