package app.ocr;

import com.brarilor.mobile.splitcheck.dao.Language;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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
        // alive, and an activity already gone leaves the list empty.
        MainActivity activity = activityRef.get();
        return activity == null ? new ArrayList<>() : activity.getLanguages();
    }
}
