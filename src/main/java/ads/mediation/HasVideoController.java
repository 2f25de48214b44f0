package ads.mediation;

import com.google.android.gms.internal.ads.h03;

/** Implemented by adapters that provide a video controller.
 */
public interface HasVideoController {
  /**
   * Every implementing adapter must provide this, even one without video.
   */
  h03 getVideoController();
}
