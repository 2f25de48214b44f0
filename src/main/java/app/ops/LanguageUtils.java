/*
 * Holds one shared, mutable catalogue of Language entries and the helpers around it: lookups by
 * code, ordering for display, code conversion and the stored choice of language. The chosen
 * language is kept in default shared preferences under "langCodes" as a single code.
 * getCurrentLanguage seeds that value from the device locale when it is absent, and loadLanguages
 * copies it into each entry's checked flag before sorting. The `sorted` flag caches that work, so
 * later loads only re-sort and don't re-read the stored code until setBuiltInEnabled clears the
 * flag. Built-in status comes from a set of codes built once when the class loads.
 */
package app.ops;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.dao.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LanguageUtils {

    /**
     * Turns isBuiltIn off for every code without touching builtInCodes; it is changed only through
     * setBuiltInEnabled.
     */
    private static boolean builtInEnabled = true;
    /**
     * True once loadLanguages has marked and sorted the catalogue; while it stays true, later
     * loads skip reading "langCodes".
     */
    private static boolean sorted = false;

    /**
     * The single catalogue instance; loadLanguages returns it directly, so callers share these
     * objects and each sort reorders this list in place.
     */
    private static List<Language> languages = new ArrayList<>();

    static {
        // Codes here are mostly three letters, with script variants such as aze_cyrl kept as
        // separate entries; these exact strings are what lookups, the stored preference and
        // trained-data file names use.
        languages.add(new Language("afr","Afrikaans","Afrikaans", true));
        languages.add(new Language("sqi","Albanian","Shqip", true));
        languages.add(new Language("ara","Arabic","اللغة العربية", true));
        languages.add(new Language("aze","Azerbaijani Latin","Azərbaycan", true));
        languages.add(new Language("aze_cyrl","Azerbaijani Cyrillic","\u0410\u0437\u04d9\u0440\u0431\u0430\u0458\u04b9\u0430\u043d"));
        languages.add(new Language("eus","Basque","Euskara", true));
        languages.add(new Language("bel","Belarusian","Беларуская"));
        languages.add(new Language("ben","Bengali","বাংলা"));
        languages.add(new Language("bos","Bosnian","Bosanski", true));
        languages.add(new Language("bul","Bulgarian","Български"));
        languages.add(new Language("cat","Catalan","Català", true));
        languages.add(new Language("ceb","Cebuano","Bisaya", true));
        languages.add(new Language("chi_sim","Chinese Simplified","简体中文"));
        languages.add(new Language("chi_tra","Chinese Traditional","繁體中文"));
        languages.add(new Language("hrv","Croatian","Hrvatski", true));
        languages.add(new Language("ces","Czech","Český", true));
        languages.add(new Language("dan","Danish","Dansk", true));
        languages.add(new Language("nld","Dutch","Nederlands", true));
        languages.add(new Language("eng","English","English", true));
        languages.add(new Language("epo","Esperanto","Esperanto", true));
        languages.add(new Language("est","Estonian","Eesti", true));
        languages.add(new Language("fil","Filipino","Filipino", true));
        languages.add(new Language("fin","Finnish","Suomi", true));
        languages.add(new Language("fra","French","Français", true));
        languages.add(new Language("glg","Galician","Galego", true));
        languages.add(new Language("kat","Georgian","ქართული"));
        languages.add(new Language("deu","German","Deutsch", true));
        languages.add(new Language("ell","Greek","Ελληνικά"));
        languages.add(new Language("hat","Haitian","Kreyòl", true));
        languages.add(new Language("heb","Hebrew","עברית"));
        languages.add(new Language("hin","Hindi","हिन्दी"));
        languages.add(new Language("hun","Hungarian","Magyar", true));
        languages.add(new Language("isl","Icelandic","Íslenska", true));
        languages.add(new Language("ind","Indonesian","Bahasa Indonesia", true));
        languages.add(new Language("gle","Irish","Gaeilge", true));
        languages.add(new Language("ita","Italian","Italiano", true));
        languages.add(new Language("jpn","Japanese","日本語"));
        languages.add(new Language("kan","Kannada","ಕನ್ನಡ"));
        languages.add(new Language("kaz","Kazakh","\u049a\u0430\u0437\u0430\u049b T\u0456\u043b\u0456"));
        languages.add(new Language("kor","Korean","조선말"));
        languages.add(new Language("kir","Kyrgyz","\u0642\u0649\u0631\u06af\u0649\u0686\u0647"));
        languages.add(new Language("khm","Khmer","ភាសាខ្មែរ"));
        languages.add(new Language("kur","Kurdish","Kurdî", true));
        languages.add(new Language("lao","Lao","ພາສາລາວ"));
        languages.add(new Language("lat","Latin","Latin", true));
        languages.add(new Language("lav","Latvian","Latviešu", true));
        languages.add(new Language("lit","Lithuanian","Lietuvių", true));
        languages.add(new Language("mkd","Macedonian","M\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438"));
        languages.add(new Language("msa","Malay","Bahasa Melayu", true));
        languages.add(new Language("mal","Malayalam","മലയാളം"));
        languages.add(new Language("mlt","Maltese","Malti", true));
        languages.add(new Language("nor","Norwegian","Norsk", true));
        languages.add(new Language("fas","Persian","\u0641\u0627\u0631\u0633\u06cc"));
        languages.add(new Language("pol","Polish","Polski", true));
        languages.add(new Language("por","Portuguese","Português", true));
        languages.add(new Language("ron","Romanian","Română", true));
        languages.add(new Language("rus","Russian","Русский", true));
        languages.add(new Language("srp_latn","Serbian Latin","Srpski", true));
        languages.add(new Language("srp","Serbian Cyrillic","Српски"));
        languages.add(new Language("slk","Slovak","Slovenčina", true));
        languages.add(new Language("slv","Slovene","Slovenščina", true));
        languages.add(new Language("spa","Spanish","Español", true));
        languages.add(new Language("swa","Swahili","Kiswahili", true));
        languages.add(new Language("swe","Swedish","Svenska", true));
        languages.add(new Language("tgl","Tagalog","Wikang Tagalog", true));
        languages.add(new Language("tgk","Tajik","\u0417\u0430\u0431\u043e\u0301\u043d\u0438 \u0442\u043e\u04b7\u0438\u043a\u04e3\u0301"));
        languages.add(new Language("tam","Tamil","தமிழ்"));
        languages.add(new Language("tel","Telugu","తెలుగు"));
        languages.add(new Language("tha","Thai","ภาษาไทย"));
        languages.add(new Language("tur","Turkish","Türkçe"));
        languages.add(new Language("ukr","Ukrainian","Українська"));
        languages.add(new Language("urd","Urdu","اُردُو"));
        languages.add(new Language("uzb","Uzbek Latin","Oʻzbekcha"));
        languages.add(new Language("uzb_cyrl","Uzbek Cyrillic","\u045e\u0437\u0431\u0435\u043a\u0447\u0430"));
        languages.add(new Language("vie","Vietnamese","Tiếng Việt Nam"));
        languages.add(new Language("cym","Welsh","Cymraeg", true));
    }

    /**
     * Filled from the catalogue by the next static block; Java runs static initialisers in textual
     * order, so the catalogue is complete before it is split.
     */
    private static Set<String> builtInCodes = new HashSet<>();
    private static Set<String> downloadableCodes = new HashSet<>();

    static {

        // Each code goes into exactly one of the two sets, chosen by isBuildIn(); neither set is
        // changed afterwards, so isBuiltIn reflects the catalogue as it was at class load.
        for (Language language : languages) {
            if (language.isBuildIn()) {
                builtInCodes.add(language.getCode());
            } else {
                downloadableCodes.add(language.getCode());
            }
        }

    }

    /**
     * Acts only when "langCodes" reads as null, which also happens for a null context. It then
     * calls getCurrentLanguage purely to store a default code and drops the returned language.
     */
    public static void initDefaultLanguages(Context context) {

        String currentCodeString = PreferenceHelper.getStringOrDefault(context, "langCodes", null);

        if (currentCodeString == null) {
            getCurrentLanguage(context);
        }

    }

    /**
     * Removes dataFolder/langCode.traineddata; for example ("/data/tess", "deu") targets
     * /data/tess/deu.traineddata. A false result covers both an absent file and a delete that
     * File.delete reports as failed.
     */
    public static boolean deleteTrainedData(String dataFolder, String langCode) {

        File file = new File(dataFolder, langCode + ".traineddata");

        if (file.exists()) {
            return file.delete();
        }

        return false;
    }

    /**
     * Linear search of any list by exact, case-sensitive code. It returns the first match, or null
     * when nothing matches, including a null code, since equals(null) is false.
     */
    public static Language findInList(List<Language> languageList, String code) {

        for (Language language : languageList) {
            if (language.getCode().equals(code)) {
                return language;
            }
        }

        return null;
    }

    /**
     * Same search over the shared catalogue, so the object returned is the one loadLanguages hands
     * out, and calling setChecked on it changes that list's state.
     */
    public static Language findByCode(String code) {

        for (Language language : languages) {
            if (language.getCode().equals(code)) {
                return language;
            }
        }

        return null;
    }

    // Checked languages first, then alphabetical by name
    private static Comparator<Language> languageOrder = new Comparator<Language>() {
        // Checked state decides the order only when the two entries differ. Otherwise the result
        // falls through to String.compareTo on getName(), which is case-sensitive and compares
        // UTF-16 units.
        @Override
        public int compare(Language o1, Language o2) {
            if (o1.isChecked() && !o2.isChecked()) {
                return -1;
            }

            if (!o1.isChecked() && o2.isChecked()) {
                return 1;
            }

            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Marks the entry whose code equals the stored "langCodes" value and sorts the list so that
     * entry comes first. For example, a stored "fra" makes French checked and places it at
     * position 0, with the rest following by name; with no stored value, every entry is unchecked.
     */
    public static List<Language> loadLanguages(Context context) {

        // Cached path: checked flags set since the last full load are kept, and the re-sort
        // applies them, such as the flag set in getCurrentLanguage.
        if (sorted) {
            Collections.sort(languages, languageOrder);
            return languages;
        }

        String currentCodeString = PreferenceHelper.getStringOrDefault(context, "langCodes", null);

        // Replacing null with "" keeps equals below from being called on null; "" matches no
        // catalogue code, so every flag ends up false.
        if (currentCodeString == null) {
            currentCodeString = "";
        }

        for (int i = 0; i < languages.size(); i++) {

            // The stored value is one code, so only the language with exactly that code is checked.
            languages.get(i).setChecked(currentCodeString.equals(languages.get(i).getCode()));

        }

        Collections.sort(languages, languageOrder);
        // Set only after every flag is written, so later calls can rely on those flags.
        sorted = true;

        return languages;
    }

    /**
     * When nothing is stored, seeds "langCodes" from the device locale's ISO 639-2 code, or "eng"
     * if the catalogue has no such code, and returns the language just stored.
     */
    public static Language getCurrentLanguage(Context context) {

        String lang = PreferenceHelper.getStringOrDefault(context, "langCodes", null);

        if (lang == null) {
            Locale locale = Locale.getDefault();
            // Yields a three-letter code such as "deu" for German or "fra" for French, which match
            // catalogue codes directly. Chinese yields "zho", which matches neither chi_sim nor
            // chi_tra, so it falls back to "eng".
            String code = locale.getISO3Language();
            // With nothing stored, this load clears every checked flag and sets sorted, so later
            // loads depend on the flag set a few lines below.
            List<Language> catalogue = loadLanguages(context);
            Language candidate = findInList(catalogue, code);
            if (candidate == null) {
                code = "eng";
            }
            // Storing the code here means a second call takes the stored-value path and skips
            // locale detection.
            saveLanguageCode(context, code);
            lang = code;
            // The catalogue was marked above, before the code was stored.
            findByCode(code).setChecked(true);
        }

        // Returns null if the stored code is not in the catalogue, for example a code saved
        // through saveLanguageCode that has no entry.
        return findByCode(lang);
    }

    /**
     * Searches the code array of the first resource pair, then that of the second, and returns the
     * name at the same index as the first exact match. The code and name arrays in each pair must
     * be aligned and of equal length. Returns "" when neither pair holds the code.
     */
    public static String getTranslationLanguageName(Context context, String languageCode) {
        Resources resources = context.getResources();
        String[] supportedLanguagesCode = resources.getStringArray(R.array.google_supported_languages_code);
        String[] supportedLanguagesName = resources.getStringArray(R.array.google_supported_languages_name);
        for (int i = 0; i < supportedLanguagesCode.length; i++) {
            if (supportedLanguagesCode[i].equals(languageCode)) {
                Log.d("LanguageUtils", "getTranslationLanguageName: " + languageCode + "->" + supportedLanguagesName[i]);
                return supportedLanguagesName[i];
            }
        }
        supportedLanguagesCode = resources.getStringArray(R.array.yandex_supported_languages_code);
        supportedLanguagesName = resources.getStringArray(R.array.yandex_supported_languages_name);
        for (int i = 0; i < supportedLanguagesCode.length; i++) {
            if (supportedLanguagesCode[i].equals(languageCode)) {
                Log.d("LanguageUtils", "languageCode: " + languageCode + "->" + supportedLanguagesName[i]);
                return supportedLanguagesName[i];
            }
        }
        Log.d("LanguageUtils", "getTranslationLanguageName: Could not find language name for ISO 693-1: " + languageCode);
        return "";
    }

    /**
     * True only while built-ins are enabled and the code was in the built-in set at class load;
     * after setBuiltInEnabled(false), it is false for every code.
     */
    public static boolean isBuiltIn(String langCode) {
        return builtInEnabled && builtInCodes.contains(langCode);
    }

    /**
     * Only these five codes are treated as right-to-left; every other code, including null, gives
     * false.
     */
    public static boolean isRightToLeft(String code) {
        return "heb".equals(code) || "ara".equals(code) || "fas".equals(code) || "kir".equals(code) || "urd".equals(code);
    }

    /**
     * Maps catalogue codes to shorter codes, for example "deu" to "de" and "chi_tra" to "zh-TW",
     * while "fil" stays "fil". An unmapped code such as "epo" or "aze_cyrl" gives "". The code
     * must not be null, because equals is called on it.
     */
    public static String toIso6391(String code) {
        if (code.equals("afr")) return "af";
        if (code.equals("asm")) return "as";
        if (code.equals("sqi")) return "sq";
        if (code.equals("ara")) return "ar";
        if (code.equals("aze")) return "az";
        if (code.equals("eus")) return "eu";
        if (code.equals("bel")) return "be";
        if (code.equals("ben")) return "bn";
        if (code.equals("bul")) return "bg";
        if (code.equals("cat")) return "ca";
        if (code.equals("chi_sim")) return "zh-CN";
        if (code.equals("chi_tra")) return "zh-TW";
        if (code.equals("hrv")) return "hr";
        if (code.equals("ces")) return "cs";
        if (code.equals("dan")) return "da";
        if (code.equals("nld")) return "nl";
        if (code.equals("eng")) return "en";
        if (code.equals("est")) return "et";
        if (code.equals("fin")) return "fi";
        if (code.equals("fil")) return "fil";
        if (code.equals("fra")) return "fr";
        if (code.equals("glg")) return "gl";
        if (code.equals("deu")) return "de";
        if (code.equals("ell")) return "el";
        if (code.equals("heb")) return "he";
        if (code.equals("hin")) return "hi";
        if (code.equals("hun")) return "hu";
        if (code.equals("isl")) return "is";
        if (code.equals("ind")) return "id";
        if (code.equals("ita")) return "it";
        if (code.equals("jpn")) return "ja";
        if (code.equals("kan")) return "kn";
        if (code.equals("kaz")) return "kk";
        if (code.equals("kor")) return "ko";
        if (code.equals("kir")) return "ky";
        if (code.equals("lav")) return "lv";
        if (code.equals("lit")) return "lt";
        if (code.equals("mkd")) return "mk";
        if (code.equals("msa")) return "ms";
        if (code.equals("mal")) return "ml";
        if (code.equals("mlt")) return "mt";
        if (code.equals("nor")) return "no";
        if (code.equals("pol")) return "pl";
        if (code.equals("fas")) return "fa";
        if (code.equals("por")) return "pt";
        if (code.equals("ron")) return "ro";
        if (code.equals("rus")) return "ru";
        if (code.equals("srp")) return "sr";
        if (code.equals("slk")) return "sk";
        if (code.equals("slv")) return "sl";
        if (code.equals("spa")) return "es";
        if (code.equals("swa")) return "sw";
        if (code.equals("swe")) return "sv";
        if (code.equals("tgl")) return "tl";
        if (code.equals("tam")) return "ta";
        if (code.equals("tel")) return "te";
        if (code.equals("tha")) return "th";
        if (code.equals("tur")) return "tr";
        if (code.equals("ukr")) return "uk";
        if (code.equals("uzb")) return "uz";
        if (code.equals("vie")) return "vi";
        return "";
    }

    /**
     * Replaces the whole "langCodes" value, which loadLanguages reads as one code. The
     * write is asynchronous via apply().
     */
    public static void saveLanguageCode(Context context, String code) {
        PreferenceHelper.putString2(context, "langCodes", code);
    }

    /**
     * Clearing sorted makes the next loadLanguages re-read "langCodes" and rebuild every checked
     * flag before sorting.
     */
    public static void setBuiltInEnabled(boolean builtInEnabled) {
        LanguageUtils.builtInEnabled = builtInEnabled;
        LanguageUtils.sorted = false;
    }
}
