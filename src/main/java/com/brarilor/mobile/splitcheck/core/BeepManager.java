/*
 * Plays the short beep through one generator held in a static field; each beep releases the
 * previous generator before creating the next.
 */
package com.brarilor.mobile.splitcheck.core;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** The beep of continuous recognition when a result shows. */
final class BeepManager {

  private static ToneGenerator toneGenerator;

  private BeepManager() {
  }

  static void beep() {
    stop();
    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    // The tone lasts 150 milliseconds; the generator stays held until the next beep or stop.
    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
  }

  static void stop() {
    if (toneGenerator != null) {
      toneGenerator.release();
      toneGenerator = null;
    }
  }
}
