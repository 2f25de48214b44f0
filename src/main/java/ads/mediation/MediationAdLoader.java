package ads.mediation;

import com.google.android.gms.ads.AdError;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Callback used when loading a mediation ad.
 *
 * @param <MediationAdT>         the type of the loaded ad
 * @param <MediationAdCallbackT> the type of the ad's event callback
 */
@ParametersAreNonnullByDefault
public interface MediationAdLoader<MediationAdT, MediationAdCallbackT> {

    /**
     * Called when the ad fails to load.
     */
    void onFailure(AdError adError);
}
