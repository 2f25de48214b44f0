/*
 * Base for the deprecated mapper classes: it owns the extras bundle, the click and impression
 * override flags and the video controller that subclasses share, and gives empty, overridable
 * hooks for view tracking, clicks and release.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.VideoController;

import java.util.Map;

/**
 * Base native ad mapper.
 */
@Deprecated
public class NativeAdMapper {
    /**
     * extras, both override flags and mediaView are protected so subclasses can write them
     * directly; the other fields are private and reachable only through this class's methods.
     */
    protected Bundle extras;
    private boolean initialized;
    private View adChoicesView;
    protected boolean overrideImpressionRecording;
    protected boolean overrideClickHandling;
    protected View mediaView;
    private VideoController videoController;

    /**
     * Extras start as an empty Bundle so getExtras does not return null on a new mapper.
     */
    public NativeAdMapper() {
        this.extras = new Bundle();
    }

    public final Bundle getExtras() {
        return this.extras;
    }

    public final boolean getOverrideClickHandling() {
        return this.overrideClickHandling;
    }

    public final boolean getOverrideImpressionRecording() {
        return this.overrideImpressionRecording;
    }

    public View getMediaView() { return this.mediaView; }

    public final VideoController getVideoController() {
        return this.videoController;
    }

    public final View getAdChoicesView() {
        return this.adChoicesView;
    }

    /**
     * Nothing in this class assigns initialized, so this returns false unless a subclass overrides
     * the method.
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    @Deprecated
    public void trackView(View view) {}

    public void trackViews(View view, Map<String, View> map, Map<String, View> map1) {}

    public void untrackView(View view) {}

    public void handleClick(View view) {}

    public void release() {}

    public final void setOverrideClickHandling(boolean b) {
        this.overrideClickHandling = b;
    }

    public final void setOverrideImpressionRecording(boolean b) {
        this.overrideImpressionRecording = b;
    }

    public final void setVideoController(VideoController value) {
        this.videoController = value;
    }
}
