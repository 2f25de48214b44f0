package app.ocr;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.brarilor.mobile.splitcheck.core.CaptureActivity;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Rotate;
import com.googlecode.leptonica.android.Skew;
import com.googlecode.leptonica.android.WriteFile;

import app.ops.AppUtils;
import app.ops.AppHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes a camera frame or an imported image, rotates it upright and deskews it. The activity
 * then gets the full-size result and a screen-sized copy.
 */
public class DecodeTask extends AsyncTask<Void, String, Bitmap[]> {

    private WeakReference<CaptureActivity> activityRef;
    private byte[] imageBytes;

    public DecodeTask(CaptureActivity activity, byte[] imageBytes) {
        activityRef = new WeakReference<>(activity);
        this.imageBytes = imageBytes;
    }

    /**
     * Fits the bitmap inside wanted bounds, keeping its aspect ratio. For example, 2000x1000 into
     * 1080x1920 gives ratios 0.54 and 1.92, so the output is 1080x540.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Bitmap output;
        float ratio;
        float ratioWidth = wantedWidth / (float) bitmap.getWidth();
        float ratioHeight = wantedHeight / (float) bitmap.getHeight();
        if (ratioHeight <= ratioWidth) {
            ratio = ratioHeight;
            output = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth()*ratio), wantedHeight, true);
        } else {
            ratio = ratioWidth;
            output = Bitmap.createScaledBitmap(bitmap, wantedWidth, (int) (bitmap.getHeight()*ratio), true);
        }
        return output;
    }

    /**
     * Decodes the image, rotates it to its orientation and removes its skew.
     * The first entry of the result is the processed image, the second one is a copy of it scaled to the screen.
     */
    @Override
    protected Bitmap[] doInBackground(Void... voids) {

        Bitmap[] ocrImages = new Bitmap[2];
        Bitmap originalImage;

        CaptureActivity activity = activityRef.get();
        if (activity == null || isCancelled()) {
            return null;
        }

        try {

            int orientation;
            if (activity.isFileInput()) {
                ContentResolver cr = activity.getContentResolver();
                try (InputStream is = cr.openInputStream(activity.getPhotoUri())) {
                    originalImage = BitmapFactory.decodeStream(is, null, null);
                }

                // Landscape images without a stored orientation are turned by 90 degrees
                orientation = activity.getRotation();
                // Rotation is guessed only when no orientation was stored; the guessed value is
                // written back to the activity.
                if (orientation == 0 && originalImage.getHeight() < originalImage.getWidth())
                {
                    orientation = 90;
                    activity.setRotation(orientation);
                }
            } else {
                originalImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                orientation = activity.getCameraManager().getOrientation();
            }

            if (originalImage == null) {
                return null;
            }

            // Rotate image
            Bitmap rotatedImage = rotateBitmap(originalImage, orientation);

            // createBitmap can return the same instance for an identity rotation, and recycling it
            // would destroy the only copy.
            if (!rotatedImage.equals(originalImage))
                AppHelper.recycleBitmap(originalImage);

            Pix pixorig = ReadFile.readBitmap(rotatedImage);
            AppHelper.recycleBitmap(rotatedImage);
            //binary
            Pix pixb = Convert.convertTo8(pixorig);
            // The binarized copy is used only to measure skew; the rotation is applied to the
            // original grayscale-free pix.
            Pix pixbb = Binarize.otsuAdaptiveThreshold(pixb, 128, 128, 64, 64, 0.1f);
            // Each Pix is released with recycle() once it is no longer needed, because its native memory
            // is not freed by the GC.
            pixb.recycle();
            //removing skew
            Pix pixd = Rotate.rotate(pixorig, Skew.findSkew(pixbb), true, false);
            pixbb.recycle();
            pixorig.recycle();
            originalImage = WriteFile.writeBitmap(pixd);
            pixd.recycle();
            ocrImages[0] = originalImage;
            Bitmap resizedOriginalImage = scaleBitmap(originalImage, AppUtils.getScreenWidth(activity), AppUtils.getScreenHeight(activity));
            ocrImages[1] = resizedOriginalImage;

        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }

        return ocrImages;

    }

    /**
     * Passes the decoded images to the activity, or reports the failure if any of them is missing.
     *
     * @param ocrImages Images formed from the original provided data.
     */
    @Override
    protected void onPostExecute(Bitmap[] ocrImages) {
        super.onPostExecute(ocrImages);

        CaptureActivity activity = activityRef.get();
        if (activity == null || isCancelled()) {
            return;
        }

        // Decoding failed
        if ((ocrImages == null || ocrImages[0] == null || ocrImages[1] == null)){
            activity.onDecodeFailed();
        } else {

            activity.onBitmapsReady(ocrImages);

            activity.updatePreviewState(false);
            if (activity.isFileInput()) {
                activity.setViewfinderVisible(true);
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

    }

    /**
     * Helper method rotate the bitmap image to the specified angle.
     *
     * @param bitmap
     * @param angle
     * @return
     */
    public Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
