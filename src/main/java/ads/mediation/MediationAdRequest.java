package ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

/**
 * Request data passed to mediation adapters.
 */
@Deprecated
public interface MediationAdRequest {

    /**
     * Gets the birthday of the targeted audience.
     */
    @Deprecated
    Date getBirthday();

    /**
     * Gets the gender of the targeted audience.
     */
    @Deprecated
    int getGender();

    /**
     * Gets the set of keywords describing interests of the targeted audience.
     */
    Set<String> getKeywords();

    /**
     * Gets the current location.
     */
    Location getLocation();

    /**
     * Gets whether a test ad is requested.
     */
    @Deprecated
    boolean isTesting();

    /**
     * Gets the tag for child-directed treatment.
     */
    int getTagForChildDirectedTreatment();

    /**
     * Returns if user was set as child/minor for purposes of providing ads for families.
     */
    boolean isDesignedForFamilies();
}
