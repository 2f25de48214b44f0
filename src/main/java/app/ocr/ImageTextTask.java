/*
 * Runs on-device text recognition on a bundled drawable in the background and reports whether it
 * completed without an exception. The boolean from doInBackground reaches onPostExecute on the
 * main thread, which passes it to LanguageUtils.setBuiltInEnabled.
 */
package app.ocr;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.brarilor.mobile.splitcheck.R;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import app.ops.LanguageUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public class ImageTextTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Held weakly so a pending task does not keep the Resources alive; once collected, recognition
     * reports false.
     */
    private WeakReference<Resources> resourcesRef;

    public ImageTextTask(Resources resources) {
        super();
        resourcesRef = new WeakReference<>(resources);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return recognizeText();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        LanguageUtils.setBuiltInEnabled(success);
    }

    private boolean recognizeText() {
        Resources res = resourcesRef.get();
        if (res == null || isCancelled()) return false;

        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(BitmapFactory.decodeResource(res, R.drawable.img_text));


        FirebaseVisionTextRecognizer detector = null;
        try {
            detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();

            // Tasks.await blocks this background thread until recognition finishes; a failed task
            // surfaces as ExecutionException and returns false.
            FirebaseVisionText result = Tasks.await(detector.processImage(image));
        } catch (ExecutionException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // Null when getOnDeviceTextRecognizer itself threw; otherwise closed whatever the
            // outcome.
            if (detector != null) {
                try {
                    detector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when recognition completed without an exception.
        return true;
    }
}
