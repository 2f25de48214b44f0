/*
 * Copies the database file DB_NAME byte for byte into the cache directory's export folder. When
 * share is set, it then offers the copy through a chooser as a FileProvider content URI. An I/O
 * failure shows its message in a toast and ends the export before any sharing.
 */
package db;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's database out of its private folder, optionally offering the copy to share.
 */
public class DbExporter {

    public static boolean enabled = true;

    public static final String DB_NAME = "split-check-db";

    public static void export(MainActivity activity, boolean share) {
        File exportDir = new File(activity.getCacheDir(), "export");
        File copy = new File(exportDir, DB_NAME + ".sqlite");
        // The folder must exist before FileOutputStream opens the copy, and each export overwrites
        // the previous copy.
        exportDir.mkdirs();
        try (InputStream in = new FileInputStream(activity.getDatabasePath(DB_NAME));
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (share) {
            // The authority must match a FileProvider declared for this package whose paths cover
            // the export folder, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", copy);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("application/x-sqlite3")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.common_export_db)));
        }
    }
}
