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
     * Only the size is kept here; every other argument goes to MediationAdConfiguration.
     */
    private final AdSize adSize;

    public MediationBannerConfiguration(
            Context context, String adString, Bundle mediationServerParameters,
            Bundle mediationExtras, boolean isTesting, Location location,
            int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment, String maxAdContentRating,
            AdSize adSize, String watermark) {
        // The ad size parameter comes before the watermark, while MediationNativeConfiguration takes
        // its extra argument after it.
        super(context, adString, mediationServerParameters, mediationExtras, isTesting, location,
                taggedForChildDirectedTreatment, taggedForUnderAgeTreatment, maxAdContentRating, watermark);
        this.adSize = adSize;
    }
}
