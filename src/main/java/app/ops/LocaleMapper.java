/*
 * Keeps static, publicly mutable lists of two-letter language codes and maps a device locale to
 * the locale to use. A language found in the redirect list is replaced by a plain Russian locale,
 * and any other locale is returned as given.
 */
package app.ops;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LocaleMapper {

    public static List<String> supportedLanguages = new ArrayList<>();
    public static List<String> redirectLanguages = new ArrayList<>();

    private static Locale defaultLocale = null;
    private static Locale currentLocale = null;

    private static Set<String> trackedLanguages = new HashSet<>();

    static {
        supportedLanguages.add("en");
        supportedLanguages.add("it");
        supportedLanguages.add("fr");
        supportedLanguages.add("pt");
        supportedLanguages.add("ru");
        supportedLanguages.add("de");
        supportedLanguages.add("es");
        supportedLanguages.add("pl");
        supportedLanguages.add("lv");
        supportedLanguages.add("zh");
        supportedLanguages.add("zh-TW");
        supportedLanguages.add("ko");
        supportedLanguages.add("th");
        supportedLanguages.add("in");
        supportedLanguages.add("ar");
        supportedLanguages.add("nl");
        supportedLanguages.add("el");

        redirectLanguages.add("az");
        redirectLanguages.add("hy");
        redirectLanguages.add("be");
        redirectLanguages.add("lt");
        redirectLanguages.add("ro");
        redirectLanguages.add("et");
        redirectLanguages.add("kk");


        trackedLanguages.add("en");
        trackedLanguages.add("fr");
        trackedLanguages.add("es");
    }

    /**
     * Compares only getLanguage(), so region and variant play no part. For example, az_AZ gives
     * new Locale("ru") with no country, while de_DE comes back as the same object. deviceLocale
     * must not be null.
     */
    public static Locale resolveLocale(Locale deviceLocale) {

        if (redirectLanguages.contains(deviceLocale.getLanguage())) {
            return new Locale("ru");
        }

        return deviceLocale;
    }

}
