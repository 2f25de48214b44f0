package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Configuration details for loading a banner ad.
 */
@ParametersAreNonnullByDefault
public class MediationBannerConfiguration extends MediationAdConfiguration {
    /**
     * Only the size is kept here; every other argument goes to MediationConfiguration.
     */
    private final AdSize configuration;

    public MediationBannerConfiguration(
            Context context, String adString, Bundle mediationServerParameters,
            Bundle mediationExtras, boolean isTesting, Location location, int gender,
            int childDirectedTreatmentRequested, String maxAdContentRating, AdSize configuration,
            String mAdUnitId) {
        // The ad size parameter comes before mAdUnitId, while MediationNativeConfiguration takes
        // its extra argument after it.
        super(context, adString, mediationServerParameters, mediationExtras, isTesting, location, gender,
                childDirectedTreatmentRequested, maxAdContentRating, mAdUnitId);
        this.configuration = configuration;
    }
}
