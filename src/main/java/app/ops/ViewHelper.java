/*
 * Hands a dialog's window to AppUtils.setImmersiveMode and does nothing else.
 */
package app.ops;

import android.view.Window;

public class ViewHelper {

    public static void setupDialogWindow(Window window) {
        AppUtils.setImmersiveMode(window);
    }
}
