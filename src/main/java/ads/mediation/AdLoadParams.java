package ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;

/**
 * Holds an ad configuration together with its server parameters.
 */
public class AdLoadParams {
    /**
     * Both values are final and set only here; the class offers no accessors.
     */
    public AdLoadParams(AdFormat adConfiguration, Bundle serverParameters) {
        this.adConfiguration = adConfiguration;
        this.serverParameters = serverParameters;
    }

    private final AdFormat adConfiguration;
    private final Bundle serverParameters;
}
