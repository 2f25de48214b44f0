// Stand-in for tess-two's com.googlecode.leptonica.android.Convert: Leptonica's pixConvertTo8
// through lept4j (Debian's Leptonica).
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.Leptonica;

public class Convert {

    public static Pix convertTo8(Pix pixs) {
        return new Pix(Leptonica.INSTANCE.pixConvertTo8(pixs.pix, 0));
    }
}
