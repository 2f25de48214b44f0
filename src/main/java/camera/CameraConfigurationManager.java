package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

import app.ops.AppUtils;

/** Picks the camera's preview size for the screen and keeps both resolutions. */
public final class CameraConfigurationManager {

  private final Context context;
  private Point screenResolution;
  private Point cameraResolution;
  private boolean swapped;

  CameraConfigurationManager(Context context) {
    this.context = context;
  }

  /**
   * The supported preview size closest to the screen; the camera's long side is compared with the
   * screen's long side, as the picture is turned upright when the axes are swapped.
   */
  void initFromCameraParameters(Camera camera, boolean swapped) {
    this.swapped = swapped;
    screenResolution = AppUtils.getScreenSize(context);
    int screenLong = Math.max(screenResolution.x, screenResolution.y);
    int screenShort = Math.min(screenResolution.x, screenResolution.y);
    List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
    // Needs at least one supported size. Ties keep the earlier entry, because only a strictly
    // smaller distance replaces best.
    Camera.Size best = sizes.get(0);
    for (Camera.Size size : sizes) {
      if (distance(size, screenLong, screenShort) < distance(best, screenLong, screenShort)) {
        best = size;
      }
    }
    cameraResolution = new Point(best.width, best.height);
  }

  private static int distance(Camera.Size size, int screenLong, int screenShort) {
    // Sizes are compared side for side, whatever their orientation. For a 1920x1080 screen,
    // 1280x720 scores 640 + 360 = 1000, and both 1920x1080 and 1080x1920 score 0.
    return Math.abs(Math.max(size.width, size.height) - screenLong)
        + Math.abs(Math.min(size.width, size.height) - screenShort);
  }

  void setDesiredCameraParameters(Camera camera, boolean light, boolean hdr) {
    Camera.Parameters parameters = camera.getParameters();
    // cameraResolution must already be set by initFromCameraParameters or setCameraResolution.
    parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
    // Each mode is set only when the camera lists it. Otherwise the camera keeps its current
    // value.
    if (supports(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH)) {
      parameters.setFlashMode(light ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }
    if (supports(parameters.getSupportedSceneModes(), Camera.Parameters.SCENE_MODE_HDR)) {
      parameters.setSceneMode(hdr ? Camera.Parameters.SCENE_MODE_HDR : Camera.Parameters.SCENE_MODE_AUTO);
    }
    if (supports(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
      // Auto focus is chosen whenever it is listed, with no setting to turn it off.
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }
    // Nothing reaches the camera before this call, because the edits above change the copy
    // returned by getParameters.
    camera.setParameters(parameters);
  }

  static boolean supports(List<String> modes, String mode) {
    // A null list, which the camera returns when it lists no such modes, counts as unsupported.
    return modes != null && modes.contains(mode);
  }

  /** The preview size (x the camera's width); portrait screens show it with x and y swapped. */
  public Point getCameraResolution() {
    return cameraResolution;
  }

  public void setCameraResolution(Point cameraResolution) {
    this.cameraResolution = cameraResolution;
  }

  public Point getScreenResolution() {
    return screenResolution;
  }

  /** The camera's axes cross the screen's: its picture is turned by 90 or 270 degrees. */
  public boolean isSwapped() {
    return swapped;
  }
}
