package anim;

import android.animation.TimeInterpolator;

/**
 * Eases in and out: slow at both ends, fastest in the middle (a cosine curve).
 */
public class EasingInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, since cos(0) is 1 and cos(pi) is -1.
        return (float) (1 - Math.cos(input * Math.PI)) / 2f;
    }
}
