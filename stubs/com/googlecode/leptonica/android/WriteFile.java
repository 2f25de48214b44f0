// Stand-in for tess-two's com.googlecode.leptonica.android.WriteFile: a Leptonica image (lept4j,
// Debian's Leptonica) copied into an ARGB_8888 Android Bitmap.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Leptonica;

public class WriteFile {

    public static Bitmap writeBitmap(Pix pixs) {
        Leptonica lept = Leptonica.INSTANCE;
        net.sourceforge.lept4j.Pix pix32 = lept.pixConvertTo32(pixs.pix);
        int w = lept.pixGetWidth(pix32);
        int h = lept.pixGetHeight(pix32);
        int wpl = lept.pixGetWpl(pix32);
        Pointer data = lept.pixGetData(pix32).getPointer();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            data.read(4L * y * wpl, row, 0, w);
            // Leptonica's RGBA words to Android's ARGB, opaque
            for (int x = 0; x < w; x++) {
                row[x] = 0xff000000 | (row[x] >>> 8);
            }
            bmp.setPixels(row, 0, w, 0, y, w, 1);
        }
        lept.pixDestroy(new PointerByReference(pix32.getPointer()));
        return bmp;
    }
}
