package translate;

import android.content.SharedPreferences;

/** Reads the OCR and translation language settings of the capture screen. */
public final class PrefsUtil {

  /**
   * Static helpers only; no instances.
   */
  private PrefsUtil() {
  }

  /** The OCR language chosen in the capture settings, else the given code. */
  public static String getOcrLanguagePref(SharedPreferences prefs, String langCode) {
    // The given code is returned only when nothing is stored under the key; a stored value, even
    // an empty one, wins.
    return prefs.getString("sourceLanguageCodeOcrPref", langCode);
  }

  /** The language translations go to, else the given code. */
  public static String getTranslationLanguagePref(SharedPreferences prefs, String langCode) {
    return prefs.getString("targetLanguageCodeTranslationPref", langCode);
  }

  /** Characters never to recognise for the language: none for any language. */
  public static String getCharacterBlacklist(String langCode) {
    return "";
  }

  /** Characters to restrict recognition to for the language: no restriction for any language. */
  public static String getCharacterWhitelist(String langCode) {
    return "";
  }
}
