// Stand-in for tess-two's com.googlecode.leptonica.android.Pix (its native libraries are Android-only):
// an image held by Debian's Leptonica through lept4j.
package com.googlecode.leptonica.android;

import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Leptonica;

public class Pix {

    final net.sourceforge.lept4j.Pix pix;

    Pix(net.sourceforge.lept4j.Pix pix) {
        this.pix = pix;
    }

    /** Frees the native image. */
    public void recycle() {
        // Unlike tess-two, nothing here stops a second call from freeing again.
        Leptonica.INSTANCE.pixDestroy(new PointerByReference(pix.getPointer()));
    }
}
