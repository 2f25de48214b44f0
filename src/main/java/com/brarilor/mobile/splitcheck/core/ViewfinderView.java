/*
 * Each draw paints four darkening bands around the framing rectangle taken from CameraManager,
 * then the rectangle's outline, then every overlay's word boxes. setCameraManager must be called
 * before anything shows. Until then, or while the camera resolution is still unknown, onDraw draws
 * nothing. addOverlay and clearOverlays change the shared list and ask for a redraw, so boxes
 * appear or vanish on the next frame.
 */
package com.brarilor.mobile.splitcheck.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brarilor.mobile.splitcheck.R;

import java.util.ArrayList;
import java.util.List;

import camera.CameraManager;
import translate.ResultOverlay;

/**
 * Drawn over the picture: the framing rectangle that says which part is recognized, the rest
 * darkened, and the word boxes of results shown in continuous mode. CaptureActivity moves and
 * resizes the rectangle by dragging.
 */
public final class ViewfinderView extends View {

  private final Paint maskPaint = new Paint();
  private final Paint framePaint = new Paint();
  private final Paint wordPaint = new Paint();
  private final List<ResultOverlay> overlays = new ArrayList<>();
  private CameraManager cameraManager;
  private CaptureActivity activity;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    maskPaint.setColor(ContextCompat.getColor(context, R.color.capture_mask));
    framePaint.setColor(ContextCompat.getColor(context, R.color.capture_frame));
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setStrokeWidth(4);
    wordPaint.setColor(ContextCompat.getColor(context, R.color.capture_word_box));
    wordPaint.setStyle(Paint.Style.STROKE);
    wordPaint.setStrokeWidth(2);
  }

  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }

  public void setActivity(CaptureActivity activity) {
    this.activity = activity;
  }

  public void addOverlay(ResultOverlay overlay) {
    overlays.add(overlay);
    invalidate();
  }

  public void clearOverlays() {
    overlays.clear();
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    // getFramingRect is null until the camera resolution is set, so the null check covers both a
    // missing manager and an unset resolution.
    Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
    if (frame == null) {
      return;
    }
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // The bands are the full-width strip above, the left and right strips between top and bottom,
    // and the full-width strip below, leaving the frame clear; a 1000x1600 canvas with frame
    // (50,80,950,1520) gets rows 0..80, columns 0..50 and 950..1000 across rows 80..1520, and rows
    // 1520..1600.
    canvas.drawRect(0, 0, width, frame.top, maskPaint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
    canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
    canvas.drawRect(0, frame.bottom, width, height, maskPaint);
    canvas.drawRect(frame, framePaint);
    for (ResultOverlay overlay : overlays) {
      for (Rect word : overlay.getWords()) {
        // Word boxes are relative to the frame's top-left corner: a word at (10,5,60,25) in a
        // frame starting at (50,80) is drawn at (60,85,110,105).
        canvas.drawRect(word.left + frame.left, word.top + frame.top, word.right + frame.left,
            word.bottom + frame.top, wordPaint);
      }
    }
  }
}
