package ads.mediation;

import android.os.Bundle;

/**
 * Lifecycle callbacks of a mediation adapter.
 */
@Deprecated
public interface MediationAdapterLifecycle {
    /**
     * This method is called when the activity is paused.
     */
    void onPause();

    /**
     * This method is called when the activity is resumed.
     */
    void onResume();

    /**
     * This method is called when the activity is destroyed.
     */
    void onDestroy();

    /**
     * This class is used to create a view of lifecycle capabilities.
     */
    final class Builder {
        /**
         * Stays 0 until setCapabilities is called; any call sets it to 1 whatever the flag.
         */
        private int capabilities;

        /**
         * Sets the capabilities value to 1; the given flag is not used.
         *
         * @param flag flag for capabilities.
         * @return {@link Builder}.
         */
        public final Builder setCapabilities(int flag) {
            capabilities = 1;
            return this;
        }

        /**
         * Generic method to translate to bundle.
         *
         * @return {@link Bundle}.
         */
        public final Bundle toBundle() {
            // A new bundle on each call, holding only the "capabilities" int.
            Bundle bundle = new Bundle();
            bundle.putInt("capabilities", capabilities);
            return bundle;
        }
    }
}
