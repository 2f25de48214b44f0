// Stand-in for tess-two's com.googlecode.leptonica.android.Skew: Leptonica's sweep-and-search
// skew finder through lept4j (Debian's Leptonica), with tess-two's default parameters.
package com.googlecode.leptonica.android;

import java.nio.FloatBuffer;

import net.sourceforge.lept4j.Leptonica;

public class Skew {

    /** The skew angle of a 1 bpp image in degrees, 0 when none is found. */
    public static float findSkew(Pix pixs) {
        FloatBuffer angle = FloatBuffer.allocate(1);
        FloatBuffer confidence = FloatBuffer.allocate(1);
        if (Leptonica.INSTANCE.pixFindSkewSweepAndSearch(pixs.pix, angle, confidence, 4, 2, 30f, 5f, 0.01f) != 0) {
            return 0f;
        }
        return angle.get(0);
    }
}
