package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

import app.ops.PreferenceHelper;

/**
 * The back camera of the capture screen (android.hardware.Camera) and the framing rectangle, in
 * the coordinates of the preview frame, that marks the part of the picture to recognize. With an
 * imported image there is no camera and the rectangle lies over the shown picture.
 */
public final class CameraManager {

  // half the smallest side of the framing rectangle, in pixels
  private static final int MIN_EDGE = 25;

  private final Context context;
  private final boolean fileInput;
  private final CameraConfigurationManager configManager;
  private Camera camera;
  private int orientation;
  private boolean initialized;
  private Rect framingRect;
  // the resolution the framing rectangle was made for
  private Point framingResolution;

  public CameraManager(Context context, boolean fileInput) {
    this.context = context;
    this.fileInput = fileInput;
    configManager = new CameraConfigurationManager(context);
  }

  /**
   * What the pictures come from: the back camera, opened here, or null when there is none or it
   * cannot be opened; with an imported image the manager itself.
   */
  public Object getDriver() {
    // An imported image needs no camera. Returning the manager keeps the result non-null.
    if (fileInput) {
      return this;
    }
    if (camera == null) {
      try {
        // A failed open leaves camera null, so the next call tries again.
        camera = Camera.open();
      } catch (RuntimeException e) {
        return null;
      }
    }
    return camera;
  }

  /** Opens the camera (or keeps it open) on the preview surface with the light and HDR settings. */
  public void openDriver(SurfaceHolder holder) throws IOException {
    if (fileInput) {
      return;
    }
    // Reopens the camera here if stopPreview released it.
    if (getDriver() == null) {
      throw new IOException("The camera cannot be opened");
    }
    // Set on every open, because a camera released by stopPreview comes back as a new object.
    camera.setPreviewDisplay(holder);
    // Orientation and preview size are read once per manager. Reopening after stopPreview keeps
    // them.
    if (!initialized) {
      initialized = true;
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(0, info);
      orientation = info.orientation;
      // A turn of 90 or 270 crosses the axes. A 1920x1080 frame then shows 1080 wide and 1920
      // high.
      configManager.initFromCameraParameters(camera, orientation % 180 != 0);
    }
    // Set on every open, since a reopened camera starts with its default display orientation.
    camera.setDisplayOrientation(orientation);
    // Read on every open, so a changed toggle takes effect on the next open. Light defaults to off
    // and HDR to on.
    configManager.setDesiredCameraParameters(camera,
        PreferenceHelper.getBoolean2(context, "preference_toggle_light", false),
        PreferenceHelper.getBoolean2(context, "preference_toggle_hdr", true));
  }

  public void startPreview() {
    if (camera != null) {
      camera.startPreview();
    }
  }

  /** Stops the preview and releases the camera for other apps; openDriver opens it again. */
  public void stopPreview() {
    if (camera != null) {
      // Clears the frame callback before the camera is stopped and released.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      // Null makes getDriver open a new camera next time, and makes the other methods skip the
      // camera.
      camera = null;
    }
  }

  /** The next preview frame goes to the callback. */
  public void requestPreviewFrame(Camera.PreviewCallback callback) {
    if (camera != null) {
      // One-shot: each call delivers at most one frame, so every further frame needs another
      // request.
      camera.setOneShotPreviewCallback(callback);
    }
  }

  public CameraConfigurationManager getConfigManager() {
    return configManager;
  }

  public Camera getCamera() {
    return camera;
  }

  public boolean hasFlash() {
    // False while the camera is closed, which includes after stopPreview and with an imported
    // image.
    return camera != null && CameraConfigurationManager.supports(
        camera.getParameters().getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
  }

  public boolean isHdrSupported() {
    return camera != null && CameraConfigurationManager.supports(
        camera.getParameters().getSupportedSceneModes(), Camera.Parameters.SCENE_MODE_HDR);
  }

  public boolean isAutoFocusSupported() {
    return camera != null && CameraConfigurationManager.supports(
        camera.getParameters().getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO);
  }

  /** Degrees the camera's picture turns to stand upright on the screen. */
  public int getOrientation() {
    return orientation;
  }

  /**
   * Whether the framing rectangle's axes are the picture's: true for imported images and camera
   * pictures turned by 90 or 270 degrees, false when x and y are crossed.
   */
  public boolean isRotated() {
    return fileInput || orientation % 180 != 0;
  }

  /** The preview on screen: the camera resolution with x and y swapped for portrait. */
  public Rect getPreviewFramingRect() {
    Point resolution = configManager.getCameraResolution();
    // Null before the first openDriver. A 1920x1080 camera resolution gives Rect(0, 0, 1080,
    // 1920).
    return resolution == null ? null : new Rect(0, 0, resolution.y, resolution.x);
  }

  /**
   * The framing rectangle on screen, made anew, a twentieth in from every edge of the preview,
   * whenever the preview's resolution changes.
   */
  public Rect getFramingRect() {
    Point resolution = configManager.getCameraResolution();
    if (resolution == null) {
      return null;
    }
    // Compared by value against a copy, so a replaced or changed resolution point still rebuilds
    // the rectangle.
    if (framingRect == null || !resolution.equals(framingResolution)) {
      framingResolution = new Point(resolution);
      // For 1920x1080 the result is Rect(54, 96, 1026, 1824): 1080 / 20 = 54 and 1920 / 20 = 96.
      framingRect = new Rect(resolution.y / 20, resolution.x / 20, resolution.y - resolution.y / 20,
          resolution.x - resolution.x / 20);
    }
    return framingRect;
  }

  public Rect getFramingRectInPreview() {
    // A copy, so intersect does not cut the stored rectangle.
    Rect rect = new Rect(getFramingRect());
    // If the two do not overlap, intersect leaves rect unchanged.
    rect.intersect(getPreviewFramingRect());
    return rect;
  }

  /** Moves the edges by the given amounts, keeping the rectangle inside the preview and not too small. */
  public void resizeFramingRect(int dLeft, int dTop, int dRight, int dBottom) {
    // Changes the stored rectangle in place. It keeps the new edges until the resolution changes.
    Rect rect = getFramingRect();
    Rect bounds = getPreviewFramingRect();
    int min = 2 * MIN_EDGE;
    // Left and top are set first, so right and bottom are measured against the new edges. With
    // left 100, right 200 and dLeft 80, left becomes min(180, 150) = 150 and the width stays 50.
    rect.left = Math.max(bounds.left, Math.min(rect.left + dLeft, rect.right - min));
    rect.top = Math.max(bounds.top, Math.min(rect.top + dTop, rect.bottom - min));
    rect.right = Math.min(bounds.right, Math.max(rect.right + dRight, rect.left + min));
    rect.bottom = Math.min(bounds.bottom, Math.max(rect.bottom + dBottom, rect.top + min));
  }

  /** Moves the rectangle, keeping it inside the preview. */
  public void moveFramingRect(int dx, int dy) {
    Rect rect = getFramingRect();
    Rect bounds = getPreviewFramingRect();
    // dx is held within [bounds.left - rect.left, bounds.right - rect.right]. With right at 1026,
    // a bound of 1080 and dx 100, the move becomes 54.
    dx = Math.max(bounds.left - rect.left, Math.min(dx, bounds.right - rect.right));
    dy = Math.max(bounds.top - rect.top, Math.min(dy, bounds.bottom - rect.bottom));
    rect.offset(dx, dy);
  }

  /**
   * The framing rectangle, drawn over the screen-sized copy, in the full-size image's pixels.
   */
  public Rect getFramingRectForImage(Bitmap merge, Bitmap image) {
    // A copy, so the stored rectangle is not cut to the bitmap.
    Rect rect = new Rect(getFramingRect());
    if (!rect.intersect(0, 0, merge.getWidth(), merge.getHeight())) {
      // Null when the rectangle lies wholly outside the screen-sized copy.
      return null;
    }
    // One factor taken from the widths scales both axes. With image 4000 and merge 1000 wide, left
    // 54 becomes 216.
    float scale = image.getWidth() / (float) merge.getWidth();
    return new Rect(Math.round(rect.left * scale), Math.round(rect.top * scale),
        Math.round(rect.right * scale), Math.round(rect.bottom * scale));
  }
}
