/*
 * Runs text recognition off the main thread on the part of the capture activity's decoded image
 * that lies inside its framing rectangle, then hands an OcrResult back through the activity's
 * capture handler. doInBackground crops the image and tries the cloud recognizer unless a
 * remote-config flag or low storage rules it out; when the cloud call throws, it falls back to the
 * on-device recognizer. Both recognizer paths feed buildText, which groups recognized lines into
 * rows by vertical position and orders them top to bottom and left to right. For each row it also
 * records the horizontal bounds of the element that parses as an amount. onPostExecute then sends
 * a success or failure message that carries the same OcrResult object.
 */
package app.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.core.CaptureActivity;
import com.brarilor.mobile.splitcheck.dao.GlobalLine;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import translate.OcrResult;
import app.ops.AppHelper;
import app.ops.BillCalculator;
import app.ops.LanguageUtils;
import app.ops.PreferenceHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Boolean result is true only when recognized text was built; false or null both end in the
 * failure message.
 */
public class RecognizeTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Held weakly so the task does not keep the activity reachable; each callback re-reads it and
     * stops when it has been collected.
     */
    private WeakReference<CaptureActivity> activityRef;
    /**
     * Created anew at the start of doInBackground, filled by the recognizer paths and buildText,
     * and sent as the message object in onPostExecute.
     */
    private OcrResult result;

    /**
     * Matches an amount with one or two decimals and an optional hyphen, em dash or minus sign
     * before or after it, e.g. "12.5", "3,99-" or "12, 50"; a bare integer such as "12" does not
     * match.
     */
    private static Pattern numberPattern = Pattern.compile(
            "[\\-—−]?"  // minus before
            + "\\d{1,}"  // beginning
            + "[,.] ?"  // separator
            + "\\d{1,2}"  // end
            + "[\\-—−]?" // minus after
    );

    /**
     * Like numberPattern, but it also allows a digit group followed by one space before the last
     * digits, so "1 234,56" matches as one amount.
     */
    private static Pattern thousandsPattern = Pattern.compile(
            "[\\-—−]?"  // minus before
            + "\\d{0,} ?"  // beginning
            + "\\d{1,}"
            + "[,.] ?"  // separator
            + "\\d{1,2}"  // end
            + "[\\-—−]?" // minus after
    );

    private boolean minusAtEnd;
    /**
     * Read from a preference in doInBackground; decides which of the two patterns buildText uses.
     */
    private boolean spaceBetweenThousands;
    /**
     * Set only by a failing on-device recognition with a non-empty message, and copied into the
     * result on failure.
     */
    private String errorMessage;

    public RecognizeTask(CaptureActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns true once text has been built from the cloud response and false if the task was
     * cancelled; any exception is handed to recognizeOnDevice, whose result is returned instead.
     */
    private boolean recognizeWithCloud(CaptureActivity activity, Bitmap recognizeImage, boolean isRightToLeft) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(recognizeImage);

        // Set text Recognizer options
        FirebaseVisionCloudTextRecognizerOptions.Builder optionsBuilder = new FirebaseVisionCloudTextRecognizerOptions.Builder();
        // Certificate fingerprint matching is enforced and the sparse-text model is selected.
        optionsBuilder.enforceCertFingerprintMatch();
        optionsBuilder.setModelType(FirebaseVisionCloudTextRecognizerOptions.SPARSE_MODEL);
        FirebaseVisionCloudTextRecognizerOptions options = optionsBuilder.build();

        FirebaseVisionTextRecognizer detector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getCloudTextRecognizer(options);
        Task<FirebaseVisionText> result = detector.processImage(image);

        activity.logOcrEvent("CloudML: " + activity.getOcrLanguage().getCode());

        try {
            final long startDateTime = System.currentTimeMillis();
            // Tasks.await blocks this background thread until the task completes; a failed task
            // throws here, so the on-device retry in the catch reuses the same cropped image.
            FirebaseVisionText firebaseVisionText = Tasks.await(result);
            if (isCancelled()) {
                return false;
            }
            Log.e("Standy","Cloud ML recognition - "+String.valueOf((System.currentTimeMillis() - startDateTime) / 1000));

            // this.result is the OcrResult field, because the local Task variable named result
            // shadows it.
            this.result.setBitmap(recognizeImage);
            buildText(firebaseVisionText, isRightToLeft);

        } catch (Exception e) {
            // cloud OCR failed - try on device OCR
            return recognizeOnDevice(activity, recognizeImage, isRightToLeft);
        } finally {
            try {
                // Runs on every exit, including the fallback return; the on-device path creates
                // and closes its own detector.
                detector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Linear scan that returns the first row whose isInside accepts the y value, or null. Because
     * the keys come from a HashMap, the row tried first has no fixed order.
     */
    private GlobalLine findLine(Set<GlobalLine> keys, int centerY) {
        for (GlobalLine line : keys) {
            if (line.isInside(centerY))
                return line;
        }
        return null;
    }

    /**
     * Fills the result's text and price bounds. The text has one output line per row, with each
     * recognized line followed by two spaces.
     */
    private void buildText(FirebaseVisionText firebaseVisionText, boolean isRightToLeft) {

        List<FirebaseVisionText.Line> newLinesList = new ArrayList<>();
        StringBuilder resultText = new StringBuilder();
        Map<GlobalLine, List<FirebaseVisionText.Line>> newText = new HashMap<>();

        //build lines
        for (FirebaseVisionText.TextBlock block : firebaseVisionText.getTextBlocks()) {
            for (FirebaseVisionText.Line line : block.getLines()) {
                if (line.getBoundingBox() == null)
                    continue;
                //3. get done lines and try to find already get line
                GlobalLine oldLine = findLine(newText.keySet(), line.getBoundingBox().centerY());
                //4. If match found add word to line but don't sort it yet
                if (oldLine != null) {
                    // The line is only appended here; ordering within the row happens after all
                    // blocks are grouped.
                    newText.get(oldLine).add(line);
                }
                //5. If match not found add it as new line
                else {
                    //5. add word as separate line
                    GlobalLine newLine = new GlobalLine(line.getBoundingBox().top, line.getBoundingBox().bottom);
                    List<FirebaseVisionText.Line> wordList = new ArrayList<>();
                    wordList.add(line);
                    newText.put(newLine, wordList);
                }
            }
        }
        //6. now sort words in each line by left coordinate
        Comparator<FirebaseVisionText.Line> textComparator = new Comparator<FirebaseVisionText.Line>() {
            @Override
            public int compare(FirebaseVisionText.Line lhs, FirebaseVisionText.Line rhs) {
                if (lhs.getBoundingBox() == null || rhs.getBoundingBox() == null) {
                    return 0;
                } else if (lhs.getBoundingBox().left < rhs.getBoundingBox().left) {
                    return -1;
                } else if (lhs.getBoundingBox().left > rhs.getBoundingBox().left) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        for (GlobalLine l : newText.keySet()) {
            List<FirebaseVisionText.Line> alist = newText.get(l);
            // After sorting, the first entry of each row is its leftmost line and the last entry
            // is its rightmost, which the amount search below relies on.
            Collections.sort(alist, textComparator);
        }
        //7. To sort all lines in block use method similar to sort words in line
        Comparator<GlobalLine> lineComparator = new Comparator<GlobalLine>() {
            @Override
            public int compare(GlobalLine lhs, GlobalLine rhs) {
                if (lhs.getTop() < rhs.getTop()) {
                    return -1;
                } else if (lhs.getTop() > rhs.getTop()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        List<GlobalLine> lineList = new ArrayList<GlobalLine>(
                newText.keySet());
        // Rows are ordered by top edge, e.g. rows starting at y=40, y=10 and y=95 come out in the
        // order 10, 40, 95.
        Collections.sort(lineList, lineComparator);

        // two entries per line: the bounds of the element holding the amount, or -1, -1
        ArrayList<Integer> crop_array = new ArrayList<>(lineList.size());

        for (GlobalLine l : lineList) {
            for (FirebaseVisionText.Line line : newText.get(l)) {
                resultText.append(line.getText()).append("  ");
                newLinesList.add(line);
            }
            if (isRightToLeft) {
                // Right-to-left text: check the elements of the first word, the last matching element wins
                FirebaseVisionText.Line firstLine = newText.get(l).get(0);
                int index = -1;
                for (int i = 0; i <= firstLine.getElements().size() - 1; i++) {
                    try {

                        // Runs of spaces are collapsed to one space first, because both patterns
                        // allow at most one space inside an amount.
                        Matcher m = spaceBetweenThousands ? thousandsPattern.matcher(firstLine.getElements().get(i).getText().replaceAll(" +", " ")) : numberPattern.matcher(firstLine.getElements().get(i).getText().replaceAll(" +", " "));

                        // Only the first match in each element is taken on this path.
                        String match = m.find() ? m.group() : null;
                        if (match != null) {
                            Log.e("check", match.replaceAll(",", ".").replace(" ", ""));

                            // The em dash and the minus sign become a hyphen. When endsWithMinus
                            // accepts the text, the trailing sign moves to the front, e.g.
                            // "12,50—" becomes "-12,50".
                            match = match.replace('\u2014', '-').replace('\u2212', '-');
                            if (BillCalculator.endsWithMinus(match)) {
                                match = "-" + match.substring(0, match.length() - 1);
                            }
                            // Used only as validation: if the text does not parse as a number, the
                            // exception is caught and the element is not chosen. For "-12,50" the
                            // parsed text is "-12.50".
                            new BigDecimal(match.replaceAll(",", ".").replace(" ", ""));

                            index = i;
                        }
                    } catch (Exception e) {
                        Log.e("check", "error");
                    }
                }

                if (index != -1) {
                    // Bounds are stored right first, then left, which is the reverse of the
                    // left-to-right path.
                    crop_array.add(firstLine.getElements().get(index).getBoundingBox().right);
                    crop_array.add(firstLine.getElements().get(index).getBoundingBox().left);
                } else {
                    crop_array.add(-1);
                    crop_array.add(-1);
                }
            }
            else {
                // Check the elements of the last word from the end, the leftmost matching element wins
                FirebaseVisionText.Line lastLine = newText.get(l).get(newText.get(l).size() - 1);
                int index = -1;
                // Scanning backwards while overwriting index means the lowest matching element
                // index is kept.
                for (int i = lastLine.getElements().size() - 1; i >= 0; i--) {
                    try {

                        Matcher m = spaceBetweenThousands ? thousandsPattern.matcher(lastLine.getElements().get(i).getText().replaceAll(" +", " ")) : numberPattern.matcher(lastLine.getElements().get(i).getText().replaceAll(" +", " "));

                        String match = null;
                        // Keeps the last match within the element, e.g. "2 x 3.50" yields "3.50".
                        while (m.find()) {
                            match = m.group();
                        }
                        if (match != null) {
                            Log.e("check", match.replaceAll(",", ".").replace(" ", ""));

                            match = match.replace('\u2014', '-').replace('\u2212', '-');
                            if (BillCalculator.endsWithMinus(match)) {
                                match = "-" + match.substring(0, match.length() - 1);
                            }
                            new BigDecimal(match.replaceAll(",", ".").replace(" ", ""));

                            index = i;
                        }
                    } catch (Exception e) {
                        Log.e("check", "error");
                    }
                }

                if (index != -1) {
                    crop_array.add(lastLine.getElements().get(index).getBoundingBox().left);
                    crop_array.add(lastLine.getElements().get(index).getBoundingBox().right);
                } else {
                    crop_array.add(-1);
                    crop_array.add(-1);
                }
            }
            // Exactly two bound entries are added per row, so entries 2k and 2k+1 describe text
            // line k.
            resultText.append("\n");
        }
        this.result.setText(resultText.toString());
        this.result.setPriceBounds(crop_array);
    }

    /**
     * Returns true once text is built. Returns false on cancellation or failure; a failure is also
     * recorded to Crashlytics and keeps its message for the failure report.
     */
    private boolean recognizeOnDevice(CaptureActivity activity, Bitmap recognizeImage, boolean isRightToLeft) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(recognizeImage);
        FirebaseVisionTextRecognizer detector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getOnDeviceTextRecognizer();
        Task<FirebaseVisionText> result = detector.processImage(image);

        activity.logOcrEvent("OnDeviceML: " + activity.getOcrLanguage().getCode());

        try {
            final long startDateTime = System.currentTimeMillis();
            FirebaseVisionText firebaseVisionText = Tasks.await(result);
            Log.e("Standy", "ML recognition - " + String.valueOf((System.currentTimeMillis() - startDateTime) / 1000));

            // Cancellation is checked only after the blocking wait, so a cancelled task still
            // waits for recognition to finish before discarding the output.
            if (isCancelled()) {
                return false;
            }

            this.result.setBitmap(recognizeImage);
            buildText(firebaseVisionText, isRightToLeft);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);

            activity.logOcrEvent("OnDeviceML Exception: " + e.getMessage() + " - " + activity.getOcrLanguage().getCode());
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                errorMessage = e.getMessage();
            }
            return false;
        } finally {
            try {
                detector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * With rotated true, the rectangle is used as is and its size is clamped to the bitmap edge.
     * For example, a 1000-wide bitmap with left 900 and width 200 gives w = 100.
     */
    public Bitmap cropBitmap(Bitmap bitmap, Rect rect, boolean rotated) {
        if (rotated) {
            int w = rect.left + rect.width() > bitmap.getWidth() ? bitmap.getWidth() - rect.left : rect.width();
            int h = rect.top + rect.height() > bitmap.getHeight() ? bitmap.getHeight() - rect.top : rect.height();

            // An overflow is reported to Crashlytics, but the crop still goes ahead with the
            // clamped size.
            if (rect.left + rect.width() > bitmap.getWidth() || rect.top + rect.height() > bitmap.getHeight()) {
                Exception exception = new Exception("CropIssueNew: bitmap size [" + bitmap.getWidth() + " : " + bitmap.getHeight() + "] crop size " + rect.toShortString());
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            }

            return Bitmap.createBitmap(bitmap, rect.left, rect.top, w, h);
        } else {
            // not rotated: the rectangle's axes are swapped relative to the bitmap
            int w = rect.top + rect.height() > bitmap.getWidth() ? bitmap.getWidth() - rect.top : rect.height();
            int h = rect.left + rect.width() > bitmap.getHeight() ? bitmap.getHeight() - rect.left : rect.width();

            return Bitmap.createBitmap(bitmap, rect.top, rect.left, w, h);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final long startDateTime = System.currentTimeMillis();

        // Created before the activity check, so the failure branch of onPostExecute always has an
        // object to mark as failed.
        result = new OcrResult();

        CaptureActivity activity = activityRef.get();
        if (activity == null || isCancelled()) {
            return false;
        }

        minusAtEnd = PreferenceHelper.getBoolean2(activity, "ocr_minus_at_the_end", true);
        // Both preferences default to true.
        spaceBetweenThousands = PreferenceHelper.getBoolean2(activity, "ocr_space_between_thousands_hundreds", true);

        activity.setProgressValue(-1);

        Bitmap imageBitmap = activity.getOriginalBitmap();
        Bitmap mergeBitmap = activity.getPreviewBitmap();
        if (imageBitmap == null) {
            return false;
        }

        if (isCancelled()) {
            return false;
        }

        Rect ocrRectangle;
        if (activity.isFileInput()) {
            // File input needs the preview bitmap to map the framing rectangle onto the full
            // image; camera input uses the manager's rectangle directly.
            ocrRectangle = activity.getCameraManager().getFramingRectForImage(mergeBitmap, imageBitmap);
        } else {
            ocrRectangle = activity.getCameraManager().getFramingRect();
        }

        if (isCancelled()) {
            return false;
        }

        if (ocrRectangle == null) {
            // A null Boolean reaches onPostExecute, which treats it as failure through its null
            // check.
            return null;
        }

        Log.e("Standy","decode - "+String.valueOf((System.currentTimeMillis() - startDateTime) / 1000));

        // A recycled bitmap cannot be cropped, so the task gives up instead.
        if (imageBitmap.isRecycled()) return false;

        Bitmap recognizeImage = cropBitmap(imageBitmap, ocrRectangle, activity.getCameraManager().isRotated());

        if (isCancelled()) {
            return false;
        }

        // The writing direction comes from the stored language codes and decides which end of each
        // row is searched for the amount.
        boolean isRightToLeft = LanguageUtils.isRightToLeft(PreferenceHelper.getStringOrDefault(activity, "langCodes", null));

        // The cloud recognizer is used only when the remote-config flag is off and the static
        // low-storage flag is false.
        if (!com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("disableCloudOcr") && !AppHelper.storageLow)
            return recognizeWithCloud(activity, recognizeImage, isRightToLeft);

        return recognizeOnDevice(activity, recognizeImage, isRightToLeft);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        CaptureActivity activity = activityRef.get();
        if (activity == null || isCancelled()) {
            return;
        }

        Handler mHandler = activity.getCaptureHandler();
        if (mHandler == null) return;
        // Checked for null first, because doInBackground can return null when no framing rectangle
        // is available.
        if (result != null && result) {
            Message message = Message.obtain(mHandler, R.id.ocr_decode_succeeded, this.result);
            message.sendToTarget();

        } else {
            // The result is marked as failed even when it already holds partial data, and it keeps
            // any saved error message.
            this.result.setFailed(true);
            if (errorMessage != null)
                this.result.setErrorMessage(errorMessage);

            Message message = Message.obtain(mHandler, R.id.ocr_decode_failed, this.result);
            message.sendToTarget();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

    }

}
