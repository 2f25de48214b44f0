package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.internal.ads.f3_2;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Configuration details for loading a native ad.
 */
@ParametersAreNonnullByDefault
public class MediationNativeConfiguration extends MediationAdConfiguration {
    /**
     * Held only by this subclass; the rest of the request goes to MediationConfiguration.
     */
    private final f3_2 nativeConfiguration;

    public MediationNativeConfiguration(
            Context context, String adString, Bundle mediationServerParameters,
            Bundle mediationExtras, boolean isTesting, Location location, int gender,
            int childDirectedTreatmentRequested, String maxAdContentRating, String mAdUnitId,
            f3_2 nativeConfiguration) {
        // Here the extra configuration is the last parameter, after mAdUnitId, the reverse of
        // MediationBannerConfiguration's order.
        super(context, adString, mediationServerParameters, mediationExtras, isTesting, location, gender,
                childDirectedTreatmentRequested, maxAdContentRating, mAdUnitId);
        this.nativeConfiguration = nativeConfiguration;
    }
}
