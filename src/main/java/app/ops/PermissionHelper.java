package app.ops;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class PermissionHelper {


    /**
     * Opens this app's system details page, where the user can grant permissions manually. It does
     * nothing when the fragment or getActivity() is null. Any failure is logged and
     * swallowed.
     */
    public static void openAppSettings(Fragment fragment) {

        try {
            if (fragment != null && fragment.getActivity() != null) {

                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + fragment.getActivity().getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The result comes back to this fragment's onActivityResult under request code
                // 231.
                fragment.startActivityForResult(
                        intent,
                        231
                );
            }
        } catch (Throwable t) {
            Log.e("PermissionHelper", "", t);
        }
    }
}
