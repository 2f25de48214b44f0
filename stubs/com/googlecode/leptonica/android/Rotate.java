// Stand-in for tess-two's com.googlecode.leptonica.android.Rotate: Leptonica's pixRotate through
// lept4j (Debian's Leptonica), bringing in white.
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.ILeptonica;
import net.sourceforge.lept4j.Leptonica;

public class Rotate {

    public static Pix rotate(Pix pixs, float degrees, boolean quality, boolean resize) {
        Leptonica lept = Leptonica.INSTANCE;
        int w = resize ? lept.pixGetWidth(pixs.pix) : 0;
        int h = resize ? lept.pixGetHeight(pixs.pix) : 0;
        return new Pix(lept.pixRotate(pixs.pix, (float) Math.toRadians(degrees),
                quality ? ILeptonica.L_ROTATE_AREA_MAP : ILeptonica.L_ROTATE_SAMPLING,
                ILeptonica.L_BRING_IN_WHITE, w, h));
    }
}
