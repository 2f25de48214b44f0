package com.brarilor.mobile.splitcheck.core;

import android.content.DialogInterface;

/** The button of a fatal error dialog: leaves the capture screen without a result. */
final class DismissClickListener implements DialogInterface.OnClickListener {

  private final CaptureActivity activity;

  DismissClickListener(CaptureActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every button of the dialog cancels, because which is not checked.
    activity.finishWithCancel();
  }
}
