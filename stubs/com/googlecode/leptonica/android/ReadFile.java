// Stand-in for tess-two's com.googlecode.leptonica.android.ReadFile: an Android Bitmap copied into
// a 32 bpp Leptonica image (lept4j, Debian's Leptonica).
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import net.sourceforge.lept4j.Leptonica;

public class ReadFile {

    public static Pix readBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        net.sourceforge.lept4j.Pix pix = Leptonica.INSTANCE.pixCreate(w, h, 32);
        int wpl = Leptonica.INSTANCE.pixGetWpl(pix);
        Pointer data = Leptonica.INSTANCE.pixGetData(pix).getPointer();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            // Android's ARGB to Leptonica's RGBA words
            for (int x = 0; x < w; x++) {
                row[x] = (row[x] << 8) | (row[x] >>> 24);
            }
            data.write(4L * y * wpl, row, 0, w);
        }
        return new Pix(pix);
    }
}
