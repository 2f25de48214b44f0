/*
 * Shows progress in a custom layout with a title, a 0–100 bar, percent and number text, an ad
 * container and a close control. onCreate applies immersive flags, makes the window full screen
 * unless the ad is hidden, inflates the layout and caches the views. onStart loads an ad into the
 * container unless it is hidden, and onStop passes the stored ad to NativeAdHelper.destroyAd.
 * setAdHidden must be called before the dialog is first shown to affect the window size.
 * setProgress and setProgressNumberFormat need the views cached by onCreate.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarilor.mobile.splitcheck.R;

import app.ops.AppUtils;
import app.ops.NativeAdHelper;

public class ProgressAdDialog extends ProgressDialog {
    private ViewGroup adContainer;
    private TextView titleView, percentView, progressNumberView;
    private ProgressBar progressBar;
    /**
     * Holds the ad returned by getNextAd in onStart for release in onStop. It stays null until an
     * ad is loaded.
     */
    private com.google.android.gms.ads.formats.NativeAd adLoader;
    /**
     * Read in both onCreate and onStart. Setting it after creation changes only the container
     * visibility on the next start, not the window size.
     */
    private boolean adHidden;

    public ProgressAdDialog(Context context) {
        super(context);
    }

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
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) return;

                        hideSystemUi();
                    }
                });
    }

    public void setAdHidden(boolean adHidden) {
        this.adHidden = adHidden;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUi();
        installUiVisibilityListener();

        // The window fills the screen only when the ad is shown, which leaves room for the ad
        // container.
        if (!adHidden && getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (getWindow() != null) AppUtils.applyWindowFlags(getWindow());

        setContentView(R.layout.progress_dialog);
        titleView = (TextView) findViewById(R.id.progress_title);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setScaleY(1f);
        // With max 100, a progress value maps directly to a percentage: setProgress(45) fills 45%
        // of the bar.
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        percentView = (TextView) findViewById(R.id.progress_percent);
        progressNumberView = (TextView) findViewById(R.id.progress_number);
        adContainer = (ViewGroup) findViewById(R.id.ad_container);
        ((FrameLayout) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes the close tap to onCloseClicked, which subclasses override to decide what
                // closing does.
                ProgressAdDialog.this.onCloseClicked();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!adHidden) {
            adContainer.setVisibility(View.VISIBLE);
            adLoader = NativeAdHelper.getNextAd(adContainer);
        } else adContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases whatever ad the last onStart stored. When the ad is hidden, that is the earlier
        // value, which may be null.
        NativeAdHelper.destroyAd(adLoader);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        // Before onCreate, titleView is null, so only the base class keeps the message.
        if (titleView != null) titleView.setText(message);
    }

    @Override
    public void setProgress(int progress) {
        // This updates the custom bar rather than calling super. A value of 7 shows as "7%",
        // because adding the '%' char appends to the string.
        progressBar.setProgress(progress);
        percentView.setText(Integer.toString(progress) + '%');
    }

    @Override
    public void setProgressNumberFormat(String format) {
        // The string is shown as given and is not filled in with the current and maximum values.
        progressNumberView.setText(format);
    }

    public void onCloseClicked() {
        // Throws unless overridden
        throw null;
    }
}
