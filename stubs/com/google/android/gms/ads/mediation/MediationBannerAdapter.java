/* Stand-in for the Google Mobile Ads SDK (API of 19.8), whose ads come from a server: see AdLoader. */
package com.google.android.gms.ads.mediation;

import ads.mediation.MediationAdapterLifecycle;

/** Extends the tree's copy of the SDK's MediationAdapter. */
public interface MediationBannerAdapter extends MediationAdapterLifecycle {
}
