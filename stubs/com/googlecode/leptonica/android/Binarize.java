// Stand-in for tess-two's com.googlecode.leptonica.android.Binarize: Leptonica's
// pixOtsuAdaptiveThreshold through lept4j (Debian's Leptonica).
package com.googlecode.leptonica.android;

import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Leptonica;

public class Binarize {

    public static Pix otsuAdaptiveThreshold(Pix pixs, int sizeX, int sizeY, int smoothX, int smoothY,
            float scoreFraction) {
        PointerByReference pixd = new PointerByReference();
        // No checks here; tess-two throws for a null or non-8 bpp source.
        Leptonica.INSTANCE.pixOtsuAdaptiveThreshold(pixs.pix, sizeX, sizeY, smoothX, smoothY,
                scoreFraction, null, pixd);
        return new Pix(new net.sourceforge.lept4j.Pix(pixd.getValue()));
    }
}
