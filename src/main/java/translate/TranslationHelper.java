package translate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brarilor.mobile.splitcheck.core.CaptureActivity;

/** Translation of the recognized text: holds the translator chosen in the capture settings. */
public class TranslationHelper {

  private final CaptureActivity activity;
  private String translator;

  public TranslationHelper(CaptureActivity activity) {
    this.activity = activity;
  }

  /**
   * Until this runs the translator is null; with no stored choice it becomes "Google Translate".
   */
  public void init() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    translator = prefs.getString("preference_translator", "Google Translate");
  }
}
