package ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.AdFormat;

/**
 * Holds an ad format together with its server parameters.
 */
public class AdLoadParams {
    /**
     * Both values are final and set only here; the class offers no accessors.
     */
    public AdLoadParams(AdFormat adFormat, Bundle serverParameters) {
        this.adFormat = adFormat;
        this.serverParameters = serverParameters;
    }

    private final AdFormat adFormat;
    private final Bundle serverParameters;
}
