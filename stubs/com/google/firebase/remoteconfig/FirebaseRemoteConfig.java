package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which the registry does not serve. It keeps the in-app
 * defaults and answers the typed getters from them; a fetch completes at once with nothing new.
 * A test may set a fetched value with {@link #setFetchedValue(String, Object)}.
 */
public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> fetched = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored here; Firebase keeps them and applies them to later fetches.
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /** Completes at once; the result says whether fetched values were activated (never here). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public void setFetchedValue(String key, Object value) {
        fetched.put(key, value);
    }

    private String value(String key) {
        Object value = fetched.containsKey(key) ? fetched.get(key) : defaults.get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(value(key));
    }

    public long getLong(String key) {
        String value = value(key);
        return value == null ? 0L : Long.parseLong(value);
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }
}
