package com.brarilor.mobile.splitcheck.core;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarilor.mobile.splitcheck.R;

import java.io.ByteArrayOutputStream;

import app.ocr.RecognizeTask;
import camera.CameraManager;
import translate.OcrResult;
import translate.ResultCleared;

/**
 * Takes the picture for CaptureActivity and starts recognition on it: a camera frame goes to
 * decoding, a still picture (from the camera or an imported image) to RecognizeTask, whose result
 * comes back here as a message.
 */
final class CaptureHandler extends Handler implements Camera.PreviewCallback {

  private final CaptureActivity activity;
  private final CameraManager cameraManager;
  private final boolean continuous;
  private boolean paused;

  CaptureHandler(CaptureActivity activity, CameraManager cameraManager, boolean continuous) {
    // The main looper makes handleMessage run on the UI thread, where the activity's views are
    // changed.
    super(Looper.getMainLooper());
    this.activity = activity;
    this.cameraManager = cameraManager;
    this.continuous = continuous;
    // A live camera starts its preview at once; a still picture stays on screen.
    if (!activity.isFileInput() && activity.isPreviewing()) {
      cameraManager.startPreview();
      activity.updatePreviewState(true);
    }
  }

  @Override
  public void handleMessage(Message message) {
    OcrResult result = (OcrResult) message.obj;
    // Single mode hands every message, success or not, to handleResult. Continuous mode beeps and
    // shows a success, and clears the shown result on any other message.
    if (!continuous) {
      activity.handleResult(result);
    } else if (message.what == R.id.ocr_decode_succeeded) {
      BeepManager.beep();
      activity.showResult(result);
    } else {
      activity.onResultCleared(new ResultCleared());
    }
  }

  /** Live preview: takes the next camera frame. Still picture: recognizes the text in the frame. */
  void requestPreview() {
    // requestPreviewFrame does nothing while the camera is closed.
    if (activity.isPreviewing()) {
      cameraManager.requestPreviewFrame(this);
    } else {
      // Controls stay unclickable here while RecognizeTask runs.
      activity.setControlsClickable(false);
      activity.setAdVisible(true);
      new RecognizeTask(activity).execute();
    }
  }

  void capture() {
    requestPreview();
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // A paused handler drops the frame.
    if (paused) {
      return;
    }
    // The size is read before stopPreview below releases the camera, because getParameters needs
    // it open.
    Camera.Size size = camera.getParameters().getPreviewSize();
    byte[] jpeg = toJpeg(data, size.width, size.height);
    // Only one frame is taken, then the camera is released for decoding.
    cameraManager.stopPreview();
    activity.showProgressDialog();
    activity.decodeImage(jpeg);
  }

  /** The camera's NV21 preview frame as a JPEG picture, the form DecodeTask reads. */
  private static byte[] toJpeg(byte[] nv21, int width, int height) {
    // NV21 holds width*height luma bytes, then interleaved V and U bytes, one pair for each 2x2
    // block. For 640x480, pixel (2, 5) reads its pair at 307200 + 2 * 640 + 2 = 308482.
    int[] argb = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // The BT.601 conversion: luma starts at 16 and is scaled by 1.164.
        float lum = 1.164f * ((nv21[y * width + x] & 0xff) - 16);
        int uv = width * height + (y >> 1) * width + (x & ~1);
        // In NV21, V comes before U.
        int v = (nv21[uv] & 0xff) - 128;
        int u = (nv21[uv + 1] & 0xff) - 128;
        // Clamping keeps each channel in 0..255, so a shifted value cannot spill into its
        // neighbour's byte.
        argb[y * width + x] = 0xff000000 | clamp(lum + 1.596f * v) << 16
            | clamp(lum - 0.813f * v - 0.391f * u) << 8 | clamp(lum + 2.018f * u);
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    // The pixels are freed once the JPEG bytes are in out.
    bitmap.recycle();
    return out.toByteArray();
  }

  private static int clamp(float value) {
    // Rounds first: 300.4 becomes 255, -3 becomes 0 and 127.6 becomes 128.
    return Math.max(0, Math.min(255, Math.round(value)));
  }

  void stopCapturing() {
    // stopCapturing and pause do the same thing. resumeCapture undoes both.
    paused = true;
  }

  void resumeCapture() {
    paused = false;
  }

  void pause() {
    paused = true;
  }

  /** After an error: drops what is pending and opens the camera afresh. */
  void shutdown() {
    paused = true;
    // A null token removes every pending callback and message.
    removeCallbacksAndMessages(null);
    cameraManager.stopPreview();
    activity.reopenCamera();
  }
}
