/*
 * Keeps a ProgressDialog window in sticky immersive full-screen mode. The flags are applied in
 * onCreate and applied again when the window regains focus. They are also applied when a system UI
 * visibility change reports the fullscreen bit cleared, which covers the cases where the system
 * bars were brought back.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class ImmersiveDialog extends ProgressDialog {
    public ImmersiveDialog(Context context) {
        super(context);
    }

    /**
     * The LAYOUT flags keep the content laid out as if the bars were absent, so the dialog does
     * not jump when they appear. IMMERSIVE_STICKY lets a swipe reveal the bars only briefly.
     */
    private void hideSystemUi() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void installUiVisibilityListener() {
        getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // If the fullscreen bit is still set, nothing changed, so the flags are
                        // not applied again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) return;
                        hideSystemUi();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        installUiVisibilityListener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }
}
