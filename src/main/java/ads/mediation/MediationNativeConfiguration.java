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
     * Held only by this subclass; the rest of the request goes to MediationAdConfiguration.
     */
    private final f3_2 nativeAdOptions;

    public MediationNativeConfiguration(
            Context context, String adString, Bundle mediationServerParameters,
            Bundle mediationExtras, boolean isTesting, Location location,
            int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment, String maxAdContentRating,
            String watermark, f3_2 nativeAdOptions) {
        // Here the native ad options are the last parameter, after the watermark, the reverse of
        // MediationBannerConfiguration's order.
        super(context, adString, mediationServerParameters, mediationExtras, isTesting, location,
                taggedForChildDirectedTreatment, taggedForUnderAgeTreatment, maxAdContentRating, watermark);
        this.nativeAdOptions = nativeAdOptions;
    }
}
