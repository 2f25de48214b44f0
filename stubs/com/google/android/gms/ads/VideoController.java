/* Stand-in for the Google Mobile Ads SDK (API of 19.8), whose ads come from a server: see AdLoader. */
package com.google.android.gms.ads;

public class VideoController {
}
