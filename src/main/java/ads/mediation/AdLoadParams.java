package ads.mediation;

import android.os.Bundle;

import ads.AdConfiguration;

/**
 * Holds an ad configuration together with its server parameters.
 */
public class AdLoadParams {
    /**
     * Both values are final and set only here; the class offers no accessors.
     */
    public AdLoadParams(AdConfiguration adConfiguration, Bundle serverParameters) {
        this.adConfiguration = adConfiguration;
        this.serverParameters = serverParameters;
    }

    private final AdConfiguration adConfiguration;
    private final Bundle serverParameters;
}
