// Stand-in for Firebase ML Vision's FirebaseVisionTextRecognizer (firebase-ml-vision is not served):
// the image is read by Tesseract through tess4j with Debian's tesseract data (TESSDATA_PREFIX or
// Debian's folder, English); Tesseract's blocks, text lines and words become the blocks, lines
// and elements.
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class FirebaseVisionTextRecognizer implements Closeable {

    /**
     * Recognition runs on the calling thread, and the returned Task is already complete, failing
     * with an IOException; Firebase runs it in the background and fails with FirebaseMLException.
     */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        try {
            return Tasks.forResult(recognize(image.getBitmap()));
        } catch (RuntimeException | LinkageError e) {
            return Tasks.forException(new IOException("Text recognition failed", e));
        }
    }

    private static FirebaseVisionText recognize(Bitmap bitmap) {
        TessAPI api = TessAPI.INSTANCE;
        ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();
        try {
            // Text is read as English only, whereas Firebase's on-device recognizer reads
            // Latin-script languages and its cloud recognizer reads many more.
            if (api.TessBaseAPIInit3(handle, null, "eng") != 0) {
                throw new IllegalStateException("Tesseract has no English data");
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            ByteBuffer rgb = ByteBuffer.allocateDirect(w * h * 3);
            for (int pixel : pixels) {
                rgb.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
            }
            rgb.flip();
            api.TessBaseAPISetImage(handle, rgb, w, h, 3, w * 3);
            if (api.TessBaseAPIRecognize(handle, null) != 0) {
                throw new IllegalStateException("Tesseract could not read the image");
            }
            FirebaseVisionText text = new FirebaseVisionText();
            ITessAPI.TessResultIterator ri = api.TessBaseAPIGetIterator(handle);
            if (ri == null) {
                return text;
            }
            ITessAPI.TessPageIterator pi = api.TessResultIteratorGetPageIterator(ri);
            FirebaseVisionText.TextBlock block = null;
            FirebaseVisionText.Line line = null;
            do {
                String word = text(api, ri, ITessAPI.TessPageIteratorLevel.RIL_WORD);
                if (word.isEmpty()) {
                    continue;
                }
                if (block == null || api.TessPageIteratorIsAtBeginningOf(pi, ITessAPI.TessPageIteratorLevel.RIL_BLOCK) != 0) {
                    block = new FirebaseVisionText.TextBlock(text(api, ri, ITessAPI.TessPageIteratorLevel.RIL_BLOCK),
                            box(api, pi, ITessAPI.TessPageIteratorLevel.RIL_BLOCK));
                    text.getTextBlocks().add(block);
                    line = null;
                }
                if (line == null || api.TessPageIteratorIsAtBeginningOf(pi, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE) != 0) {
                    line = new FirebaseVisionText.Line(text(api, ri, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE),
                            box(api, pi, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE));
                    block.getLines().add(line);
                }
                line.getElements().add(new FirebaseVisionText.Element(word, box(api, pi, ITessAPI.TessPageIteratorLevel.RIL_WORD)));
            } while (api.TessResultIteratorNext(ri, ITessAPI.TessPageIteratorLevel.RIL_WORD) != 0);
            api.TessResultIteratorDelete(ri);
            return text;
        } finally {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
        }
    }

    private static String text(TessAPI api, ITessAPI.TessResultIterator ri, int level) {
        Pointer utf8 = api.TessResultIteratorGetUTF8Text(ri, level);
        if (utf8 == null) {
            return "";
        }
        String text = utf8.getString(0, "UTF-8").trim();
        api.TessDeleteText(utf8);
        return text;
    }

    private static Rect box(TessAPI api, ITessAPI.TessPageIterator pi, int level) {
        IntBuffer left = IntBuffer.allocate(1);
        IntBuffer top = IntBuffer.allocate(1);
        IntBuffer right = IntBuffer.allocate(1);
        IntBuffer bottom = IntBuffer.allocate(1);
        api.TessPageIteratorBoundingBox(pi, level, left, top, right, bottom);
        return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
    }

    /**
     * Empty, because each recognition frees its own Tesseract handle; Firebase's close() releases
     * the recognizer's resources.
     */
    @Override
    public void close() throws IOException {
    }
}
