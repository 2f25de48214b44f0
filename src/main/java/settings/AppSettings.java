package settings;

import android.content.Context;

/** Addresses of the app store; the package name is appended to them. */
public class AppSettings {

    private static AppSettings instance;

    /**
     * The context is not used; the first call creates the one instance and every later call
     * returns it.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public String getStoreUrl() {
        return "market://details?id=";
    }

    public String getStoreWebUrl() {
        return "https://play.google.com/store/apps/details?id=";
    }
}
