package app.ocr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brarilor.mobile.splitcheck.R;

import app.ops.AppHelper;
import app.ops.PreferenceHelper;
import app.ops.ResultCallback;
import app.ui.ProgressAdDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches the zipped traineddata for one language into the directory given as the first execute
 * argument, then checks OSD data. The callback gets onResult(true) only when both steps succeed,
 * otherwise onError.
 */
public class LanguageDownloadTask extends AsyncTask<String, String, Boolean> {

    private static final String TAG = LanguageDownloadTask.class.getSimpleName();

    private static final String OSD_FILENAME = "osd.traineddata";
    private static final String OSD_FILENAME_ZIP = "osd.traineddata.zip";

    private static final Map<String, String> DATA_FILE_IDS = new HashMap<>();

    /** Preference holding the language-data server's address. */
    public static final String SERVER_PREF = "languageDataServer";

    static {
        DATA_FILE_IDS.put("eng.traineddata", "0BwWdtk4qvoEJTVZmcTRiTmJmeEU");
        DATA_FILE_IDS.put("rus.traineddata", "0BwWdtk4qvoEJNHNzMlQ1TWNRY1k");
    }

    private String languageCode;
    private String languageName;

    private WeakReference<Context> contextRef;
    private ProgressAdDialog progressDialog;
    private boolean adHidden;

    private ResultCallback<Boolean> callback;
    private String errorMessage;

    public LanguageDownloadTask(
            Context context,
            String languageCode,
            String languageName,
            ResultCallback<Boolean> callback,
            boolean adHidden
    ) {
        contextRef = new WeakReference<>(context);
        this.languageCode = languageCode;
        this.languageName = languageName;
        this.callback = callback;
        this.adHidden = adHidden;
    }

    /**
     * Converts a byte size to a formatted String, e.g. KB or MB.
     *
     * @param size Bytes of a file.
     * @return File size formatted as a String.
     */
    public static String formatBytes(int size) {
        // Keeps at most two fraction digits and uses the default locale's separators: 500 gives
        // "500 B", 1536 gives "1.5 KB", 3145728 gives "3 MB".
        NumberFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        try {
            double KB = 1024;
            double MB = KB * 1024;
            if (size < KB) {
                return formatter.format(size) + " B";
            } else if (size < MB) {
                return formatter.format(size / KB) + " KB";
            } else {
                return formatter.format(size / MB) + " MB";
            }
        } catch (Exception e) {
        }
        return size + " B";
    }

    /**
     * Gives a String showing how much of a file has downloaded (in bytes).
     *
     * @param downloaded Amount of the file downloaded (in bytes).
     * @param size       Total file size.
     * @return A String showing how much of a file has downloaded (in bytes).
     */
    public static String formatProgress(int downloaded, int size) {
        // Example: formatProgress(1536, 3145728) gives "1.5 KB/3 MB".
        return formatBytes(downloaded) + "/" + formatBytes(size);
    }

    /**
     * Deletes a file if it exists.
     *
     * @param f Filename. The file will be deleted if it exists.
     */
    private void deleteFile(String f) {
        File file = new File(f);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Downloads a traineddata file from a server.
     *
     * @param destinationFilename Name of the traineddata file, e.g. eng.traineddata.
     * @param destinationFile     Target file; the download is written next to it with a .zip suffix.
     * @param language            Language code, e.g. 'eng'.
     * @param context             Context for the progress messages.
     * @return true if download succeeded, false otherwise.
     * @throws IOException if the connection or the stream fails
     */
    private boolean downloadTrainedData(String destinationFilename, File destinationFile, String language, Context context) throws IOException {
        try {
            String locStr = String.format(PreferenceHelper.getStringOrDefault(context, SERVER_PREF, "https://my.cloudme.com/v1/ws2/:demo.account/") + ":%1$s.traineddata/%2$s.traineddata.zip", language, language);

            URL url = new URL(locStr);
            return downloadFile(url, destinationFile, context);
        } catch (MalformedURLException e) {
            // This is rethrown unchecked, so the IOException handler in doInBackground does not
            // catch it.
            throw new IllegalArgumentException("Bad URL string");
        }
    }

    private boolean downloadFile(URL url, File destinationFile, Context context) throws IOException {
        Log.d(TAG, "Sending GET request to " + url + "...");

        // The second argument must parse as an int, since onProgressUpdate passes it to
        // setProgress.
        publishProgress(context.getString(R.string.downloading_data, languageName), "0", "");

        // Set the connection for the download.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setAllowUserInteraction(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");

        // Makes the request to the network for the file.
        conn.connect();

        // Retrieve the response code from the connection.
        int responseCode = conn.getResponseCode();
        // Only 200 counts as success; any other code, including other 2xx codes, aborts before
        // anything is written.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "Did not get HTTP_OK response.");
            Log.e(TAG, "Response code: " + responseCode);
            Log.e(TAG, "Response message: " + conn.getResponseMessage().toString());
            return false;  // bad response statusCode
        }
        // This is -1 when the server sends no length; the percentage is then negative and no
        // further progress is published.
        int fileLength = conn.getContentLength();

        // Opens input stream from the HTTP connection.
        InputStream inputStream = conn.getInputStream();

        // Opens output file stream.
        deleteFile(destinationFile.toString() + ".zip");
        File destinationZipFile = new File(destinationFile.toString() + ".zip");

        Log.d(TAG, "Streaming download to " + destinationFile.toString() + ".zip...");

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destinationZipFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception received when opening FileOutputStream.", e);
            return false;  // output file could not be opened
        }

        // Transfers file from HTTP connection input stream to output stream.
        final int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        int downloaded = 0;
        int bufferLength = 0;
        int prevProgress = 0;
        // read returns -1 at end of stream and blocks until at least one byte is available, so the
        // loop ends normally only at end of stream.
        while ((bufferLength = inputStream.read(buffer, 0, bufferSize)) > 0) {
            // Check if the task was cancelled.
            // If so, close the output stream, disconnect.
            if (isCancelled()) {
                outputStream.close();
                conn.disconnect();
                return false;  // ended early - will not finish download
            }

            // Write
            outputStream.write(buffer, 0, bufferLength);
            downloaded += bufferLength;

            // Show progress
            float p = ((float) downloaded / (float) fileLength) * 100f;
            Integer progress = (int) p;
            if (progress > prevProgress) {
                publishProgress(context.getString(R.string.downloading_data, languageName), progress.toString(), formatProgress(downloaded, fileLength));
                prevProgress = progress;
            }
        }

        outputStream.close();
        conn.disconnect();

        return true;
    }

    /**
     * Installs a zipped asset; only .zip assets are supported.
     *
     * @param assetName       Asset file name, e.g. osd.traineddata.zip.
     * @param outPath         Directory for the data.
     * @param destinationFile Target file.
     * @param context         The context of this application.
     */
    private boolean extractFromAssets(String assetName, File outPath, File destinationFile, Context context) throws IOException {
        // Takes the text from the last '.' on: "osd.traineddata.zip" gives ".zip". A name without
        // '.' throws StringIndexOutOfBoundsException.
        String extension = assetName.substring(assetName
                .lastIndexOf('.'), assetName.length());

        try {
            if (extension.equals(".zip")) {
                return installFromAssets(assetName, outPath, destinationFile,
                        context);
            } else {
                throw new IllegalArgumentException("Extension " + extension
                        + " is unsupported.");
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Language not packaged in application assets.");
            return false;
        }
    }

    /**
     * Unzips the asset into destinationPath; a missing asset throws FileNotFoundException.
     */
    private boolean installFromAssets(String assetName, File destinationPath, File destinationFilename, Context context) throws FileNotFoundException {
        try {
            return unzip(context.getAssets().open(assetName), destinationPath);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            return false;
        }
    }


    /**
     * Unzips the downloaded file into destLocation, then deletes it.
     */
    private boolean unzip(String zippedFile, File destLocation, Context context) throws IOException {
        boolean ok = unzip(new FileInputStream(zippedFile), destLocation);
        new File(zippedFile).delete();
        return ok;
    }

    /**
     * Each entry is written to "<name>.download" first and renamed when complete, so an
     * interrupted unzip leaves the marker that doInBackground clears up.
     */
    private boolean unzip(InputStream in, File destLocation) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File part = new File(destLocation, entry.getName() + ".download");
                try (FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                if (!part.renameTo(new File(destLocation, entry.getName()))) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    protected Boolean doInBackground(String... datapaths) {

        Context context = contextRef.get();
        // If the context is gone, errorMessage stays null and onError receives null; the directory
        // failure below behaves the same way.
        if (context == null || isCancelled()) return false;

        boolean ok = true; // trained data ok?
        boolean osdOk;

        if (AppHelper.isLowStorage(context)) {
            errorMessage = context.getString(R.string.no_sd_card_space_for_download);
            return false;
        }

        if (!AppHelper.isNetworkAvailable(context, false)) {
            errorMessage = context.getString(R.string.network_not_available);
            return false;
        }


        String trainedDataFile = languageCode + ".traineddata";
        File destinationTrainedDataFile = null;

        // At least one path argument is required; the directory is created when missing.
        String dataPath = datapaths[0];
        File path = new File(dataPath);
        if (!path.exists() && !path.mkdirs()) {
            Log.e(TAG, "Couldn't make directory " + path);
            return false;
        }

        // Paths of the data files.
        destinationTrainedDataFile = new File(path, trainedDataFile);
        // A leftover .download file marks an interrupted earlier attempt. That file and the
        // traineddata are deleted so the language is fetched again.
        File moveTo = new File(path, trainedDataFile + ".download");
        File moveToAvoidOcrLoadError = new File(path, languageCode + ".traineddata");

        // delete possibly corrupted previous download files
        if (moveTo.exists()) {
            moveTo.delete();
            if (moveToAvoidOcrLoadError.exists()) {
                moveToAvoidOcrLoadError.delete();
            }
        }

        if (isCancelled()) return false;

        // Downloads only when the traineddata is absent; an existing file is treated as installed.
        if (!moveToAvoidOcrLoadError.exists()) {
            Log.d(TAG, "Language data for " + languageCode
                    + " not found in " + path.toString());
            // Download (.zip) file from server
            Log.d(TAG, "Downloading " + trainedDataFile + ".zip...");

            try {
                ok = downloadTrainedData(trainedDataFile, destinationTrainedDataFile, languageCode, context);
                if (!ok) {
                    Log.e(TAG, "Download failed");
                    errorMessage = context.getString(R.string.failed_to_download);
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException received in doInBackground. Is a network connection available?");
                errorMessage = context.getString(R.string.failed_to_download);
                return false;
            }

            // Unzip (.zip) file to (.traineddata) file
            try {
                Log.d(TAG, "Unzipping after download (" + trainedDataFile + ".zip)...");
                // If unzip throws, ok keeps the download's true value and the exception is only
                // logged.
                ok = unzip(destinationTrainedDataFile + ".zip", path, context);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            } catch (Exception e) {
                Log.e(TAG, "Got exception", e);
            }
        } else {
            Log.d(TAG, "Language data for " + languageCode + " already installed in "
                    + path.toString());
        }

        if (isCancelled()) return false;

        File destinationOSDFilename = new File(path, OSD_FILENAME);
        // OSD data is handled independently of the language file; a stale OSD zip is removed
        // before the asset check.
        if (!destinationOSDFilename.exists()) {
            File destinationOSDFilenameZip = new File(path, OSD_FILENAME_ZIP);
            // delete possibly corrupted previous download files
            if (destinationOSDFilenameZip.exists()) {
                destinationOSDFilenameZip.delete();
            }

            try {
                Log.d(TAG,
                        "Checking for OSD data ("
                                + OSD_FILENAME_ZIP
                                + ") in application assets...");
                // Any exception here, including an unsupported extension, yields osdOk false
                // rather than ending the task.
                osdOk = extractFromAssets(OSD_FILENAME_ZIP, path, new File(
                                "tesseract-ocr-3.01.osd.tar"),
                        context);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
                osdOk = false;
            } catch (Exception e) {
                Log.e(TAG, "Got exception", e);
                osdOk = false;
            }
        } else {
            Log.d(TAG, "OSD file already present in " + path.toString());
            osdOk = true;
        }

        return ok && osdOk;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = contextRef.get();
        if (context == null) return;

        progressDialog = new ProgressAdDialog(context) {
            @Override
            public void onCloseClicked() {
                // cancel(true) interrupts the worker if it is running; onCancelled then runs
                // instead of onPostExecute.
                LanguageDownloadTask.this.cancel(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };

        progressDialog.setMessage("");
        progressDialog.setAdHidden(adHidden);
        progressDialog.setCancelable(false);

        // A failure to show the dialog is ignored, and the download still runs without it.
        try {
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onProgressUpdate(String... args) {
        super.onProgressUpdate(args);
        progressDialog.setMessage(args[0]);
        progressDialog.setProgress(Integer.parseInt(args[1]));
        if (args.length == 3) {
            progressDialog.setProgressNumberFormat(args[2]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        try {
            // dismiss can throw IllegalArgumentException once the dialog's window is detached,
            // e.g. after the activity is destroyed; that exception is ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ignored) {
        }

        if (result) {
            callback.onResult(result);
        } else {
            callback.onError(errorMessage);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        // Called instead of onPostExecute after cancel, so the callback always hears back, with a
        // null message.
        callback.onError(null);
    }
}
