/*
 * Runs the capture screen for text recognition, working on the live camera or, when the launching
 * intent carries a pathToFile extra, on that image. onCreate wires up the controls and a
 * CameraManager. onResume reloads preferences and registers for surface callbacks. initCamera,
 * reached from surfaceCreated, resumeOcr or reopenCamera, opens the camera and builds a
 * CaptureHandler. The shutter focuses and asks the handler for a frame, decoded bitmaps come back
 * through onBitmapsReady, and handleResult shows a crop panel or returns the text to the caller.
 * Dragging on the viewfinder resizes or moves the CameraManager's framing rectangle.
 */
package com.brarilor.mobile.splitcheck.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.camera.FabShutterButton;
import com.brarilor.mobile.splitcheck.dao.Language;
import com.brarilor.mobile.splitcheck.ui.App;
import com.brarilor.mobile.splitcheck.ui.GraphicOverlay;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import camera.CameraManager;
import app.ui.ImmersiveDialog;
import com.mikepenz.iconics.IconicsDrawable;
import app.ocr.DecodeTask;
import app.ops.AppHelper;
import app.ops.AppUtils;
import app.ops.LanguageUtils;
import app.ops.NativeAdHelper;
import app.ops.PreferenceHelper;
import app.ops.TapTargetFactory;
import translate.OcrResult;
import translate.PrefsUtil;
import translate.ResultCleared;
import translate.ResultOverlay;
import translate.TranslationHelper;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// This class handles all the UI around the camera view.
public final class CaptureActivity extends AppCompatActivity implements
    SurfaceHolder.Callback {

  private static final String TAG = CaptureActivity.class.getSimpleName();
  static final String[] ocrLanguages = {"ara", "eng", "hin"};
  private static final String[] emptyArray = {};

  /**
   * Created once in onCreate and handed to the viewfinder as well; it holds the camera, its
   * resolutions and the framing rectangle that the drag handler changes.
   */
  private CameraManager cameraManager;
  /**
   * Null until initCamera builds it, so most callers check for null before using it.
   */
  private CaptureHandler captureHandler;
  /**
   * Latest recognition outcome. showResult and handleResult set it, returnResult and
   * resumeWithResult read it, and onResultCleared clears it.
   */
  private OcrResult result;
  private ViewfinderView viewfinder;
  private GraphicOverlay graphicOverlay;
  private FrameLayout backButton;
  private FrameLayout lightToggleButton;
  private FrameLayout hdrContainer;
  private IconicsImageView flashToggle;
  private IconicsImageView hdrIcon;
  private TextView recognizedText;
  private TextView translatedText;
  private ImageView previewImage;
  private ImageView croppedImage;
  private ProgressBar progressBar;
  private LinearLayout progressLayout;
  private TextView statusText;
  private SharedPreferences prefs;

  private ProgressDialog progressDialog;
  /**
   * Copied from the preference_capture_continuous preference in loadPreferences and passed to each
   * new CaptureHandler; it also decides what the hardware camera key does.
   */
  private boolean continuousCapture;
  /**
   * True while the live camera preview is shown, false while a still picture is shown for
   * cropping; file input sets it false from the start.
   */
  private boolean previewing;
  private boolean showingCropPreview;
  private String sourceLanguageReadable;
  private String targetLanguageCodeTranslation;
  private String targetLanguageReadable;

  /**
   * Rotation in degrees used when decoding, changed in steps of 90 by rotatePreview and never
   * wrapped, so four right turns from 0 give 360.
   */
  private int rotation = 0;
  private FabShutterButton shutterButton;
  /**
   * Set once an autofocus pass reports success and reset when updatePreviewState switches to live
   * mode; while true, a shutter press skips refocusing and takes a frame at once.
   */
  private boolean autoFocusSucceeded = false;
  private boolean pendingFlag = false;
  private FrameLayout touchOverlay;
  private boolean cameraPermissionGranted = true;

  private IconicsDrawable hdrOnIcon;
  private IconicsDrawable hdrOffIcon;
  private IconicsDrawable flashOnIcon;
  private IconicsDrawable flashOffIcon;
  private IconicsDrawable rotateIcon;
  private IconicsDrawable cameraIcon;
  private IconicsDrawable cropIcon;
  /**
   * Parsed from the pathToFile extra in onCreate; it stays null for live camera capture.
   */
  private Uri photoUri;
  /**
   * The full decoded image and its display copy are replaced as a pair in onBitmapsReady, which
   * recycles the old pair first.
   */
  private Bitmap originalBitmap;
  private Bitmap previewBitmap;

  private FrameLayout previewFrame;
  private SurfaceView surfaceView;
  private SurfaceHolder surfaceHolder;
  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed; initCamera is only called while it is
   * true or from the first surfaceCreated after it was cleared.
   */
  private boolean surfaceReady;
  private View resultPanel;
  /**
   * True after resumeWithResult stops continuous capture; the back key then resumes scanning
   * instead of leaving the screen.
   */
  private boolean continuousPaused;
  private FrameLayout captureButton;

  private TranslationHelper translationHelper;
  /**
   * Set in onDestroy so the tutorial methods do not show anything over a finished activity.
   */
  private boolean destroyed;
  private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
  private String translationLanguagePref;
  private String ocrLanguagePref;
  private boolean translationEnabled;
  private Language sourceLanguage;
  /**
   * Boxed so that null can mean not checked yet; checkCameraFeature fills it on its first call.
   */
  private Boolean cachedSupportCheck;
  private ViewGroup adContainer;
  private com.google.android.gms.ads.formats.NativeAd nativeAd;

  private static boolean resetPrefsOnStart = false;

  // ===========================================================
  // Methods
  // ===========================================================

  private void initCamera(SurfaceHolder surfaceHolder) {
    Log.d(TAG, "initCamera()");
    // A missing holder throws at once instead of showing a dialog, unlike the failures handled
    // below.
    if (surfaceHolder == null) {
      throw new IllegalStateException("No SurfaceHolder provided");
    }
    // With no camera driver there is nothing to open, so an error dialog is shown and no
    // CaptureHandler is created.
    if (cameraManager.getDriver() == null) {
      showError(getString(2131886450));
      return;
    }
    try {
      cameraManager.openDriver(surfaceHolder);
      // The HDR and light buttons are refreshed after opening, from the capabilities the manager
      // reports.
      updateHdrVisibility(true);
      updateLightButton();
      if (!isFileInput()) {
        // The frame takes the resolution's y as its width and x as its height, so a resolution of
        // Point(1920, 1080) gives a frame 1080 wide and 1920 tall. File input skips this because
        // it has no camera size.
        resizePreviewFrame(cameraManager.getConfigManager().getCameraResolution().y, cameraManager.getConfigManager().getCameraResolution().x);
      }
      // Each successful open replaces any earlier handler with a new one carrying the current
      // continuous-capture setting.
      captureHandler = new CaptureHandler(this, cameraManager,
          continuousCapture);
    } catch (IOException ioe) {
      showError(getString(2131886141));
    } catch (RuntimeException e) {
      showError(getString(2131886141));
    }
  }

  /**
   * The handler and preview stop first, and the camera is reopened only if the surface is still
   * ready; the flash and HDR buttons call this after changing their setting.
   */
  private void restartPreview() {
    pausePreview();
    reopenCamera();
  }

  /**
   * Runs on every onResume. sourceLanguage must be set before the two PrefsUtil lookups below,
   * because both take its code.
   */
  private void loadPreferences() {
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Set default preference values if this is running for the first time.
    PreferenceManager.setDefaultValues(this, 2132082690, false);
    // The saved langCodes value is used when present; otherwise the device locale's three-letter
    // ISO 639-2 code, such as "eng", is the fallback.
    setSourceLanguage(PreferenceHelper.getStringOrDefault(this, "langCodes", Locale.getDefault().getISO3Language()));
    setTargetLanguage(prefs.getString("targetLanguageCodeTranslationPref", "es"));

    translationEnabled = prefs.getBoolean("preference_translation_toggle_translation", false);
    if(prefs.getBoolean("preference_capture_continuous", false)) continuousCapture = true;
    else continuousCapture = false;

    ocrLanguagePref = PrefsUtil.getOcrLanguagePref(prefs, sourceLanguage.getCode());
    translationLanguagePref = PrefsUtil.getTranslationLanguagePref(prefs, sourceLanguage.getCode());

    prefs.registerOnSharedPreferenceChangeListener(prefListener);
    translationHelper.init();
  }

  private void setTestDefaults() {
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putBoolean("preference_capture_continuous", false).apply();
    prefs.edit().putString("sourceLanguageCodeOcrPref", "rus").apply();
    prefs.edit().putBoolean("preference_translation_toggle_translation", true).apply();
    prefs.edit().putString("targetLanguageCodeTranslationPref", "es").apply();
    prefs.edit().putString("preference_translator", "Google Translate").apply();
    prefs.edit().putString("preference_ocr_engine_mode", "Tesseract").apply();
    prefs.edit().putBoolean("preferences_auto_focus", true).apply();
    prefs.edit().putBoolean("preferences_disable_continuous_focus", true).apply();
    prefs.edit().putBoolean("preferences_play_beep", true).apply();
    prefs.edit().putString("preference_character_blacklist", PrefsUtil.getCharacterBlacklist("rus")).apply();
    prefs.edit().putString("preference_character_whitelist", PrefsUtil.getCharacterWhitelist("rus")).apply();
    prefs.edit().putString("preference_page_segmentation_mode", "Single column").apply();
    prefs.edit().putBoolean("preferences_reverse_image", false).apply();
    prefs.edit().putBoolean("preference_toggle_light", false).apply();
  }

  private void setSystemUiListener() {
    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
        new View.OnSystemUiVisibilityChangeListener() {
          @Override
          public void onSystemUiVisibilityChange(int visibility) {
            // Whenever the fullscreen flag is cleared, for example when a swipe shows the status
            // bar, fullscreen mode is applied again.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
              hideSystemUi();
            }
          }
        });
  }

  // Stores the OCR source language and its derived code.
  private boolean setSourceLanguage(String lang) {
    // Both fields are derived from the same input code. The method always returns true, so callers
    // need not check its result.
    sourceLanguage = LanguageUtils.findByCode(lang);
    String locale = LanguageUtils.toIso6391(lang);
    sourceLanguageReadable = locale;
    return true;
  }

  // Stores the translation target language and its display name.
  private boolean setTargetLanguage(String lang) {
    targetLanguageCodeTranslation = lang;
    targetLanguageReadable = LanguageUtils.getTranslationLanguageName(this, lang);
    return true;
  }

  private void updateLightButton() {
    // For file input the button always shows because it acts as a rotate control; on the live
    // camera it appears only when the camera has a flash.
    if(isFileInput()) {
      lightToggleButton.setVisibility(View.VISIBLE);
    } else if (cameraManager != null && cameraManager.hasFlash()) {
      lightToggleButton.setVisibility(View.VISIBLE);
    } else {
      lightToggleButton.setVisibility(View.GONE);
    }
  }

  private void updateHdrVisibility(boolean enableHdr){
    // HDR shows only when the camera supports it and the caller asks for it; with no CameraManager
    // the visibility is left as it was.
    if(cameraManager!=null){
      boolean hdrSupported = cameraManager.isHdrSupported();
      this.hdrContainer.setVisibility(hdrSupported && enableHdr?View.VISIBLE:View.GONE);
    }
  }

  private void showErrorDialog(String message) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // A null message comes from handleResult when no text was found. The text then names the
    // source language by its native name and, if the camera supports HDR, appends a second
    // sentence.
    if(message==null) message = getString(2131886459, this.sourceLanguage.getNameNative()) + (cameraManager.isHdrSupported()?" "+getString(2131886243):"");
    // The dialog cannot be cancelled, so its button is the only way out, and that button behaves
    // like the back key.
    builder.setMessage(message).setCancelable(false).setPositiveButton(getString(2131886467), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        handleBackPress();
      }
    });
    Dialog dialog = builder.create();
    // Any exception from showing the dialog is swallowed, and the screen stays as it is.
    try {
      dialog.show();
    } catch (Exception e) {
    }
  }

  /**
   * Back steps out one level at a time. First it closes the result panel and returns to the still
   * picture, then it goes from the still picture back to the live camera, and only then does it
   * cancel and finish. File input skips the middle step because it has no camera.
   */
  private void handleBackPress(){
    if (resultPanel.getVisibility() == View.VISIBLE) {
      resultPanel.setVisibility(View.GONE);
      updatePreviewState(false);
    } else if (!previewing && !isFileInput()) {
      previewing = true;
      reopenCamera();
    } else {
      releaseBitmaps();
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  // Maps a screen point to the camera's -1000..1000 focus area coordinates.
  private Rect computeFocusRect(int x, int y){
    // A 30-unit square on the 2000-unit camera range, about 1.5% of each axis.
    int focusSize = 30;
    int left;
    int top;
    // With swapped axes, the screen y scaled by the resolution's x gives left, and the screen x
    // scaled by its y and negated gives top. At 1920×1080, y=960 gives left 0, clamped to -15, and
    // x=270 gives 270/1080*2000-1000 = -500, negated to 500 and clamped to 485.
    if (cameraManager.getConfigManager().isSwapped())
    {
      left = Float.valueOf(((((float)y/(float)cameraManager.getConfigManager().getCameraResolution().x)*2000f)-1000f)).intValue();
      left = clampFocusCoord(left,focusSize);
      top = Float.valueOf(((((float)x/(float)cameraManager.getConfigManager().getCameraResolution().y)*2000f-1000f))).intValue()*-1;
      top = clampFocusCoord(top,focusSize);
    }
    else
    {
      // Without the swap, y still gives left but is scaled by the resolution's y, and x gives top
      // scaled by its x, with no negation.
      left = Float.valueOf((((float)y/(float)cameraManager.getConfigManager().getCameraResolution().y)*2000f)-1000f).intValue();
      top = Float.valueOf((((float)x/(float)cameraManager.getConfigManager().getCameraResolution().x)*2000f)-1000f).intValue();
      left = clampFocusCoord(left, focusSize);
      top = clampFocusCoord(top, focusSize);
    }
    // Rect takes left, top, right and bottom, so a clamped top of 485 gives a square spanning 485
    // to 515 vertically.
    return new Rect(left,top,left+focusSize,top+focusSize);
  }

  private boolean checkHelpShown(){
    PreferenceManager.getDefaultSharedPreferences(this).getInt("preferences_help_version_shown", 0);
    resetPrefsOnStart = false;
    return false;
  }

  private int clampFocusCoord(int coord, int focusSize){
    // Points within 15 of either limit are pinned to 970 or -985. Any other point is moved down by half
    // the size so that it sits at the centre of the area. For example, 200 becomes 185 and the
    // area spans 185..215, while -995 becomes -985.
    int min = -1000;
    int max = 1000;
    // The absolute value lets one comparison test both ends, and focusSize/2 is integer division,
    // giving 15 for a size of 30.
    if(Math.abs(coord)+(focusSize/2)>max){
      if(coord>0){
        coord = max - focusSize;
      } else {
        coord = min + (focusSize/2);
      }
    } else {
      coord -= (focusSize/2);
    }
    return coord;
  }

  private void resizePreviewFrame(int width, int height) {
    // The size is in pixels, and setLayoutParams is what makes the new size trigger a layout pass.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewFrame.getLayoutParams();
    params.width = width;
    params.height = height;
    previewFrame.setLayoutParams(params);
  }

  private void hideSystemUi() {
    // Sticky immersive mode shows the bars briefly after a swipe and then hides them again. The
    // layout flags keep the content laid out as if the bars were absent, so the preview does not
    // jump.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  private void requestPreviewFrame() {
    // Single route to taking a frame; it does nothing until initCamera has created the handler.
    if (this.captureHandler != null) this.captureHandler.requestPreview();
  }

  /**
   * The bitmaps are freed before finishing. The result carries the recognized text, HDR support
   * and the price bounds under result code 123, which is distinct from RESULT_OK. It needs a
   * non-null result.
   */
  private void returnResult() {
    this.releaseBitmaps();
    final Intent intent = new Intent();
    intent.putExtra("data", result.getText());
    intent.putExtra("hdrSupported", cameraManager.isHdrSupported());
    intent.putIntegerArrayListExtra("priceBounds", result.getPriceBounds());
    setResult(123, intent);
    finish();
  }

  /**
   * alsoCapture forces a new focus pass even after an earlier success, and directCapture takes a
   * frame when focusing ends instead of re-enabling the controls. Touches pass (true, false) and
   * the shutter passes (false, true).
   */
  private void focusAt(int x, int y, boolean alsoCapture, final boolean directCapture) {
    // File input has no camera to focus, so the request goes straight to the handler.
    if(isFileInput()){
      requestPreviewFrame();
      return;
    }
    // With no live preview there is nothing to focus, so the frame is requested at once.
    if(!isPreviewing()){
      requestPreviewFrame();
      return;
    }
    if (cameraManager == null || cameraManager.getCamera() == null)return;
    Camera camera = cameraManager.getCamera();
    Camera.Parameters params = camera.getParameters();
    try {
      // Focus runs for a touch or until one pass has succeeded. After a success, shutter presses
      // take the else branch below and capture without refocusing.
      if(alsoCapture || !autoFocusSucceeded) {
        // The controls stay disabled while focusing. Only the non-capturing paths below turn them
        // back on, at once when the camera has no autofocus.
        setControlsClickable(false);
        try {
          // Any focus pass still running is cancelled first; an exception here is ignored so the
          // new pass can still start.
          camera.cancelAutoFocus();
        } catch (Exception e) {
        }
        // -1 means there is no touch point, and the centre of the screen is used in its place.
        if (x==-1){
          // A 1080×1920 screen gives the point 540,960, which is then mapped like any touch.
          Point res = cameraManager.getConfigManager().getScreenResolution();
          x = res.x / 2;
          y = res.y / 2;
        }
        Rect focusRect = computeFocusRect(x, y);
        // Focus areas are set only where the camera reports autofocus and at least one focus area.
        // The weight 1000 is the highest the Camera API accepts.
        if(cameraManager.isAutoFocusSupported() && params.getMaxNumFocusAreas()>0){
          List<Camera.Area> focusList = new ArrayList<>();
          Camera.Area firstArea = new Camera.Area(focusRect, 1000);
          focusList.add(firstArea);
          params.setFocusAreas(focusList);
          try {
            // A rejected parameter set is ignored, and autofocus is still started below.
            camera.setParameters(params);
          } catch (Exception e) {
          }
        }
        if(cameraManager.isAutoFocusSupported()){
          try {
            // The callback takes the frame on the shutter path or re-enables the controls on the
            // touch path. A failure to take the frame is reported to Crashlytics and shuts the
            // handler down.
            camera.autoFocus(new Camera.AutoFocusCallback() {
              @Override
              public void onAutoFocus(boolean success, Camera camera) {
                if(success) autoFocusSucceeded = true;
                if (directCapture){
                  try {
                    requestPreviewFrame();
                  } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    restartAfterError();
                  }
                }
                else {
                  setControlsClickable(true);
                }
              }
            });
          } catch (Exception e) {
            // If autoFocus itself throws, the same two outcomes happen at once instead of in a
            // callback.
            if (directCapture){
              try {
                requestPreviewFrame();
              } catch (Exception e2) {
                FirebaseCrashlytics.getInstance().recordException(e2);
                restartAfterError();
              }
            }
            else {
              setControlsClickable(true);
            }
          }
        } else {
          // Cameras without autofocus finish the request immediately.
          if(directCapture){
            requestPreviewFrame();
          }
          else {
            setControlsClickable(true);
          }
        }
      } else {
        // After a successful focus, only the shutter path does anything; a touch leaves the
        // controls as they were.
        if(directCapture){
          requestPreviewFrame();
        }
      }
    } catch (Exception e) {
      Toast.makeText(this, getString(2131886224), Toast.LENGTH_LONG).show();
      restartAfterError();
    }
  }

  public Handler getCaptureHandler() {
    return captureHandler;
  }

  public int getRotation(){
    return rotation;
  }

  public Language getOcrLanguage() {
    return sourceLanguage;
  }

  public Uri getPhotoUri(){
    return photoUri;
  }

  public Bitmap getOriginalBitmap(){
    return originalBitmap;
  }

  public Bitmap getPreviewBitmap(){
    return previewBitmap;
  }

  void showResult(OcrResult result){
    // The result's text and all its levels of boxes, words, lines, paragraphs, symbols and blocks
    // are drawn as one overlay over the viewfinder, and the result is then marked as displayed.
    this.result = result;
    viewfinder.addOverlay(new ResultOverlay(result.getText(), result.getBoxes(), result.getWords(), result.getLines(), result.getParagraphs(), result.getSymbols(), result.getBlocks(), result.getConfidences(), result.getTextOrientation()));

    result.getWords();

    result.markDisplayed();
  }

  void onResultCleared(ResultCleared message){
    // Drops the stored result together with everything drawn for it.
    result = null;
    viewfinder.clearOverlays();
  }

  void handleResult(OcrResult result) {
    // This is the final result path. An error or empty text hides the ad and shows an error
    // dialog. Non-empty text opens the crop panel when AppHelper.rateShown is set, and otherwise
    // returns straight to the caller.
    this.result = result;

    if (AppHelper.rateShown) setAdVisible(false);
    AppHelper.onRateDismissed(this, false);
    if(result.hasError()) {
      setAdVisible(false);
      showErrorDialog(result.getErrorMessage());
      return;
    }
    // Null and empty text are treated alike: both fall through to the no-text dialog.
    if (result.getText()!=null && !result.getText().equals("")) {
      // Hiding the capture controls first means neither branch leaves the shutter on screen.
      setCaptureMode(false);
      if (AppHelper.rateShown) {
        this.showingCropPreview = true;
        this.viewfinder.setVisibility(View.GONE);
        this.resultPanel.setVisibility(View.VISIBLE);
        this.backButton.setVisibility(View.VISIBLE);
        croppedImage.setImageBitmap(result.getImage());
        int width = cameraManager.getPreviewFramingRect().height()- (cameraManager.getFramingRectInPreview().height());
        int height = cameraManager.getPreviewFramingRect().width()- (cameraManager.getFramingRectInPreview().width());
      } else {
        returnResult();
      }
    } else {
      setAdVisible(false);
      showErrorDialog(null);
    }
  }

  /**
   * Dismiss the progress dialog.
   */
  public void dismissProgress() {
    // Does nothing when there is no dialog or it is already closed; a dismiss that throws is
    // ignored.
    if (progressDialog != null && progressDialog.isShowing()) {
      try {
        progressDialog.dismiss();
      } catch (Exception e){

      }
    }
  }

  public void onDecodeFailed() {
    // The spinner is closed before the error dialog so the two never stack.
    dismissProgress();
    showError(getString(R.string.capture_decode_failed));
  }

  public boolean checkCameraFeature(){
    // The AppHelper check runs once per activity instance and the answer is cached; setAdVisible
    // keeps the ad container hidden while it is true.
    if(cachedSupportCheck==null){
      cachedSupportCheck = AppHelper.matchesAdsStatus(this, AppHelper.getInstallationId());
      return cachedSupportCheck;
    }
    return cachedSupportCheck;
  }

  public boolean isFileInput() {
    // Recomputed from the launching intent on every call; any non-null pathToFile, even an empty
    // one, selects file mode.
    return getIntent().getStringExtra("pathToFile") != null;
  }

  public boolean isPreviewing() {
    return previewing;
  }

  void resumeWithResult() {
    // Stops continuous capture and treats the latest result as final. With no result yet, a toast
    // at the top of the screen says so and scanning resumes.
    continuousPaused = true;
    captureHandler.stopCapturing();
    if (this.result!=null) {
      this.handleResult(result);
    } else {
      Toast toast = Toast.makeText(this, getString(2131886458), Toast.LENGTH_LONG);
      toast.setGravity(Gravity.TOP,0,0);
      toast.show();
      // Resume
      resumeContinuousCapture();
    }
  }

  public void decodeImage(byte[] data){
    // Runs on AsyncTask's shared thread pool rather than its default serial executor, so decoding
    // does not wait behind other tasks; rotatePreview passes null data.
    DecodeTask asyncTask = new DecodeTask(this, data);
    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void releaseBitmaps(){
    // Recycles the original bitmap and detaches both image views from the bitmaps they show.
    AppHelper.recycleBitmap(originalBitmap);
    if(previewImage!=null){
      previewImage.setImageBitmap(null);
      previewImage.destroyDrawingCache();
    }
    if(croppedImage!=null){
      croppedImage.setImageBitmap(null);
      croppedImage.destroyDrawingCache();
    }
  }

  void resumeContinuousCapture(){
    // The overlay is cleared and any beep stopped before the handler resumes, so the new scan
    // starts from an empty view, and the shutter is shown again.
    continuousPaused = false;
    clearViewfinder();
    BeepManager.stop();
    captureHandler.resumeCapture();
    if(shutterButton != null) shutterButton.show();
  }

  void resumeOcr() {
    // Called from onResume. The handler resumes first. The camera is opened here only when the
    // surface already exists; otherwise surfaceCreated opens it later.
    Log.d(TAG, "resumeOCR()");
    continuousPaused = false;
    if (captureHandler != null) {
      captureHandler.resumeCapture();
    }
    if (surfaceReady) {
      initCamera(surfaceHolder);
    }
  }

  public void restartAfterError() {
    // Requires captureHandler to exist, as it is used without a null check.
    this.captureHandler.shutdown();
  }

  // Optionally turns the picture by 90 degrees, then decodes it again.
  public void rotatePreview(boolean resetPreview, boolean rotateRight){
    // With resetPreview false the rotation is kept, as onCreate does for a file's first decode.
    // Starting from 0, two right turns give 180. The spinner shown next is closed by
    // onBitmapsReady or onDecodeFailed.
    if(resetPreview){
      if(rotateRight){
        this.rotation += 90;
      } else {
        this.rotation -= 90;
      }
    }
    this.showProgressDialog();
    this.decodeImage(null);
  }

  public void logOcrEvent(String event) {
    ((App)this.getApplication()).logSelectContent(event);
  }

  void setControlsClickable(boolean clickable) {
    // Blocks the shutter, light and back buttons while focusing or restarting the preview; the HDR
    // button is not affected.
    shutterButton.setClickable(clickable);
    lightToggleButton.setClickable(clickable);
    backButton.setClickable(clickable);
  }

  public void setCaptureMode(boolean captureMode) {
    // true shows the shutter and back button and lets updateLightButton decide about the light
    // button; false hides all of them together with HDR.
    if (captureMode) {
      shutterButton.show();
      backButton.setVisibility(View.VISIBLE);
      updateLightButton();
    }
    else {
      shutterButton.hide();
      lightToggleButton.setVisibility(View.GONE);
      backButton.setVisibility(View.GONE);
      this.hdrContainer.setVisibility(View.GONE);
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    // Views inflated by this activity then pass through ViewPump's interceptors.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
  }

  public void setRotation(int rotation){
    this.rotation = rotation;
  }

  public void onBitmapsReady(Bitmap[] bitmaps){
    // bitmaps[0] becomes originalBitmap and bitmaps[1] previewBitmap, so the array must hold at
    // least two entries.
    this.dismissProgress();
    AppHelper.recycleBitmap(originalBitmap);
    AppHelper.recycleBitmap(previewBitmap);
    originalBitmap = bitmaps[0];
    previewBitmap = bitmaps[1];
    previewImage.setImageBitmap(previewBitmap);
    if(isPreviewing()){
      // The Point is built as (height, width), so y holds the bitmap width. This matches
      // initCamera, which uses y as the frame width. For example, a 1080×1920 bitmap gives
      // Point(1920, 1080).
      getCameraManager().getConfigManager().setCameraResolution(new Point(previewBitmap.getHeight(),previewBitmap.getWidth()));
    } else if(isFileInput()) {
      // File input has no camera size of its own and takes the bitmap's size the same way.
      getCameraManager().getConfigManager().setCameraResolution(new Point(previewBitmap.getHeight(),previewBitmap.getWidth()));
    }
  }

  void clearViewfinder() {
    viewfinder.clearOverlays();
  }

  public void showCropTutorial(final boolean manual){
    boolean tutorialsDisabled = true; // tutorials are switched off
    if(!tutorialsDisabled && !isFinishing() && !destroyed) {
      if(manual){
        PreferenceHelper.putBoolean2(this, "showcase_crop_screen", true);
      }
      if(!PreferenceHelper.getBoolean2(this, "showcase_crop_screen", true)) return;
      PreferenceHelper.putBoolean2(this, "showcase_crop_screen", false);
      String showcaseMessage = getString(2131886180);
      TapTargetView.showFor(this, TapTargetFactory.buildTapTarget(shutterButton, showcaseMessage), new TapTargetView.Listener() {
        @Override
        public void onTargetClick(TapTargetView v) {
          super.onTargetClick(v);
        }
      });
    }
  }

  void showError(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Unlike showErrorDialog, the button's action comes from a DismissClickListener given this
    // activity, and the message is used as passed.
    builder.setMessage(message).setCancelable(false).setPositiveButton(getString(2131886467), new DismissClickListener(this));
    Dialog dialog = builder.create();
    try {
      dialog.show();
    } catch (Exception e) {
    }
  }

  void showProgressDialog() {
    // Each call creates and stores a new non-cancellable spinner, and dismissProgress acts on the
    // one stored last.
    progressDialog = new ImmersiveDialog(this);
    progressDialog.setMessage(getString(2131886248));
    progressDialog.setIndeterminate(true);
    progressDialog.setProgressNumberFormat(null);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    try {
      progressDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void showPhotoTutorial(boolean manual){
    boolean tutorialsDisabled = true; // tutorials are switched off
    if(!tutorialsDisabled && !isFinishing() && !destroyed) {
      if(manual){
        PreferenceHelper.putBoolean2(this, "showcase_photo_screen", true);
      }
      String showcaseMessage;
      if(!PreferenceHelper.getBoolean2(this, "showcase_photo_screen", true)) return;
      PreferenceHelper.putBoolean2(this, "showcase_photo_screen", false);
      if(tutorialsDisabled) return;
      showcaseMessage = getString(2131886544);
      TapTargetView.showFor(this, TapTargetFactory.buildTapTarget(shutterButton, showcaseMessage), new TapTargetView.Listener() {
        @Override
        public void onTargetClick(TapTargetView view) {
          super.onTargetClick(view);
          shutterButton.performClick(); // auto click
        }
      });
    }
  }

  public void pausePreview() {
    // Called from onPause and restartPreview. The handler is paused first, then the camera preview
    // stops.
    if (captureHandler != null) {
      captureHandler.pause();
    }

    cameraManager.stopPreview();

    // When the surface is already gone, this activity stops listening to it; onResume adds the
    // callback back in that same case.
    if (!surfaceReady) {
      SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
  }

  public void setLightMode(boolean mode) {
    // Stores the choice under preference_toggle_light and swaps the icon without touching the
    // camera; the click handlers restart the preview afterwards.
    PreferenceHelper.putBoolean2(this, "preference_toggle_light", mode);
    flashToggle.setIcon(mode?flashOnIcon:flashOffIcon);
  }

  public void setHdrMode(boolean enable) {
    // Stores the choice under preference_toggle_hdr and swaps the icon; like setLightMode, it
    // leaves the camera alone.
    PreferenceHelper.putBoolean2(this, "preference_toggle_hdr", enable);
    hdrIcon.setIcon(enable?hdrOnIcon:hdrOffIcon);
  }


  public void setProgressValue(final int progress) {
    // The work is posted to the UI thread, so any thread may call this. With -1 the bar becomes
    // indeterminate and the status text is cut at its first colon. Any other value sets the bar
    // and fills the number into the text. A format such as "X: %d" shows "X" for -1 and "X: 40"
    // for 40.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressBar != null) {
          if (progress == -1) {
            progressBar.setIndeterminate(true);
            String status = getString(2131886149);
            int index = status.indexOf(":");
            if(index!=-1){
              status = status.substring(0, index);
              statusText.setText(status);
            } else {
              statusText.setText(status);
            }
          } else {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
            statusText.setText(getString(2131886149, progress));
          }
        }

      }
    });
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.d(TAG, "surfaceCreated()");

    // A null holder is only logged; if the camera is still to be opened, initCamera then throws
    // for it.
    if (holder == null) {
      Log.e(TAG, "surfaceCreated gave us a null surface");
    }

    // Opens the camera only on the first creation after the flag was cleared. The flag is then set
    // even if opening failed.
    if (!surfaceReady) {
      Log.d(TAG, "surfaceCreated(): calling initCamera()...");
      initCamera(holder);
    }

    surfaceReady = true;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // With the flag cleared, reopenCamera and resumeOcr skip opening until the surface is created
    // again.
    surfaceReady = false;
  }

  /**
   * Switches between the live preview (true) and still-picture (false) layouts. Both paths close
   * the spinner, hide the ad, refresh the shutter icon and show the capture controls. Live mode
   * also forgets the earlier focus success, so the next shutter press focuses again.
   */
  public void updatePreviewState(boolean mode) {
    previewing = mode;
    this.dismissProgress();
    this.updateShutterIcon();
    setAdVisible(false);
    setCaptureMode(true);
    if(previewing){
      this.autoFocusSucceeded = false;
      this.setViewfinderVisible(false);
      this.previewImage.setVisibility(View.GONE);
      this.showPhotoTutorial(false);
      this.updateLightButton();
      this.updateHdrVisibility(true);
    } else {
      this.previewImage.setVisibility(View.VISIBLE);
      this.lightToggleButton.setVisibility(View.GONE);
      hdrContainer.setVisibility(View.GONE);
      // The crop viewfinder appears over a still picture from the camera but not over a file.
      if(!isFileInput()) this.setViewfinderVisible(true);
      this.showCropTutorial(false);
    }

    // For file input the light button is always a rotate button, overriding the hiding done above.
    if(isFileInput()){
      this.flashToggle.setIcon(rotateIcon);
      this.lightToggleButton.setVisibility(View.VISIBLE);
    }
    // Controls are re-enabled last, undoing any block left over from focusing.
    setControlsClickable(true);
  }

  public void finishWithCancel(){
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  public void updateShutterIcon(){
    // Shows the camera icon during live preview and the crop icon over a still picture.
    shutterButton.setImageDrawable(previewing?cameraIcon:cropIcon);
  }

  public CameraManager getCameraManager(){
    return cameraManager;
  }

  public void setAdVisible(final boolean visible){
    // Showing loads the next native ad unless checkCameraFeature is true, in which case the
    // container stays hidden. Hiding destroys the current ad and resets the progress bar to
    // indeterminate. INVISIBLE keeps the progress layout's space, so the screen does not shift.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(visible){
          if(checkCameraFeature()) {
            adContainer.setVisibility(View.GONE);
          } else {
            adContainer.setVisibility(View.VISIBLE);
            nativeAd = NativeAdHelper.nextAd(adContainer);
          }
        } else {
          NativeAdHelper.destroyAd(nativeAd);
          setProgressValue(-1);
        }
        progressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      }
    });
  }

  public void setViewfinderVisible(boolean visible) {
    viewfinder.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate to apply to the inflated views; isDarkTheme
    // chooses between the two.
    setTheme(PreferenceHelper.getBoolean2(this, "isDarkTheme", false)?2131951631:2131951627);
    super.onCreate(savedInstanceState);
    hideSystemUi();
    setSystemUiListener();
    this.checkHelpShown();
    if(resetPrefsOnStart) { // FOR TESTING ONLY
      setTestDefaults();
    }
    // Keeps the screen on while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(2131492899);
    viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);
    graphicOverlay = (GraphicOverlay) findViewById(R.id.graphic_overlay);
    resultPanel = findViewById(R.id.result_panel);
    previewImage = (ImageView) findViewById(R.id.preview_image);
    croppedImage = (ImageView) findViewById(R.id.cropped_image);
    progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
    adContainer = (ViewGroup)findViewById(R.id.ad_container);
    touchOverlay = (FrameLayout) findViewById(R.id.touch_overlay);
    // A tap on the overlay during live preview focuses at that point without taking a frame.
    // Returning false for other events lets them pass to the views below.
    touchOverlay.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && previewing){
          focusAt((int)event.getX(),(int)event.getY(), true, false);
        } else {
          return false;
        }
        return true;
      }
    });
    statusText = (TextView) findViewById(R.id.status_text_view);

    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    // Doubles the bar's thickness by scaling it vertically.
    progressBar.setScaleY(2f);
    setProgressValue(-1); // initially uses an indeterminate cycle

    captureButton = (FrameLayout) findViewById(R.id.shutter_button_area);

    // The area around the shutter asks the handler for a capture directly, without the focus step
    // the shutter button runs.
    captureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (captureHandler != null) {
          captureHandler.capture();
        }
      }
    });

    // These start cleared; initCamera and surfaceCreated fill them in later.
    captureHandler = null;
    result = null;
    surfaceReady = false;

    translationHelper = new TranslationHelper(this);

    shutterButton = (FabShutterButton) findViewById(R.id.shutter_button);
    cameraIcon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_camera);
    AppUtils.setWhiteIcon(cameraIcon);
    AppUtils.setIconSize(cameraIcon, 20);
    cropIcon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_crop);
    AppUtils.setWhiteIcon(cropIcon);
    AppUtils.setIconSize(cropIcon, 20);
    shutterButton.setImageDrawable(cameraIcon);
    // The shutter focuses on the screen centre and takes a frame once focusing ends.
    shutterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        focusAt(-1, -1, false, true);
      }
    });

    backButton = (FrameLayout) findViewById(R.id.back_button);
    IconicsImageView backIcon = (IconicsImageView) findViewById(R.id.back_icon);

    IconicsDrawable backIconDrawable = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_arrow_left);
    backIconDrawable.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this,2131099790)));
    IconicsDrawable forwardIconDrawable = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_arrow_right);
    forwardIconDrawable.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this,2131099790)));
    // In right-to-left layouts the arrow points right so it still points towards back.
    backIcon.setIcon(!AppHelper.isLeftToRight()?forwardIconDrawable:backIconDrawable);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        handleBackPress();
      }
    });

    flashToggle = (IconicsImageView) findViewById(R.id.flash_icon);
    flashOnIcon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash);
    flashOnIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this,2131099790)));
    flashOffIcon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_flash_off);
    flashOffIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this,2131099790)));
    hdrOnIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_hdr_on);
    hdrOnIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this,2131099790)));
    hdrOffIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_hdr_off);
    hdrOffIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this,2131099790)));
    rotateIcon = new IconicsDrawable(this, CommunityMaterial.Icon2.cmd_rotate_right);
    rotateIcon.setTintList(ColorStateList.valueOf(ContextCompat.getColor(this,2131099790)));

    // For file input the light button becomes a rotate button. Otherwise its icon shows the saved
    // flash setting, and a saved flash-on turns HDR off.
    if(isFileInput()){
      flashToggle.setIcon(rotateIcon);
    } else {
      boolean flashMode = PreferenceHelper.getBoolean2(this, "preference_toggle_light", false);
      flashToggle.setIcon(flashMode?flashOnIcon:flashOffIcon);
      if(flashMode){
        PreferenceHelper.putBoolean2(this, "preference_toggle_hdr", false); // flash and HDR are mutually exclusive
      }
    }

    lightToggleButton = (FrameLayout) findViewById(R.id.light_button);
    lightToggleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(isFileInput()) { // check if file input
          rotatePreview(true, true);
        } else { // change the light setting and restart the preview
          // The new value inverts the saved one, which defaults to off.
          boolean newSetting = !PreferenceHelper.getBoolean2(CaptureActivity.this, "preference_toggle_light", false);
          setLightMode(newSetting);
          if(newSetting){ // flash and HDR are mutually exclusive
            setHdrMode(false);
          }
          // Controls are blocked only while restartPreview runs, since it returns before they are
          // enabled again.
          setControlsClickable(false);
          restartPreview();
          setControlsClickable(true);
        }
      }
    });

    hdrIcon = (IconicsImageView) findViewById(R.id.hdr_icon);
    // HDR defaults to on when never saved, while flash defaults to off.
    hdrIcon.setIcon(PreferenceHelper.getBoolean2(this, "preference_toggle_hdr", true)?hdrOnIcon:hdrOffIcon);
    hdrContainer = (FrameLayout) findViewById(R.id.hdr_button);
    hdrContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean newVal = !PreferenceHelper.getBoolean2(CaptureActivity.this, "preference_toggle_hdr", true);
        setHdrMode(newVal);
        if(newVal){
          setLightMode(false); // flash and HDR are mutually exclusive
        }
        setControlsClickable(false);
        restartPreview();
        setControlsClickable(true);
      }
    });

    FloatingActionButton returnButton = (FloatingActionButton) findViewById(R.id.return_button);
    returnButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        returnResult();
      }
    });
    IconicsDrawable checkIcon = new IconicsDrawable(this, CommunityMaterial.Icon.cmd_check);
    AppUtils.setWhiteIcon(checkIcon);
    AppUtils.setIconSize(checkIcon, 20);
    returnButton.setImageDrawable(checkIcon);

    // The file-input flag is fixed when the manager is built, and the viewfinder gets this same
    // manager and activity.
    cameraManager = new CameraManager(getApplication(), this.isFileInput());
    viewfinder.setCameraManager(cameraManager);
    viewfinder.setActivity(this);

    // Drag handler for the crop rectangle. lastX and lastY hold the previous move point and are -1
    // between gestures, so the first move of each gesture only records a point. Corners within
    // 30dp move two edges, edges within 20dp move one, and a drag well inside moves the whole
    // rectangle.
    View.OnTouchListener touchListener = new View.OnTouchListener() {
      int lastX = -1;
      int lastY = -1;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN: {
            lastX = -1;
            lastY = -1;
            return true;
          }
          case MotionEvent.ACTION_UP: {
            lastX = -1;
            lastY = -1;
            return true;
          }
          case MotionEvent.ACTION_MOVE: {
            int currentX = (int) event.getX();
            int currentY = (int) event.getY();
            try {

              Rect rect = cameraManager.getFramingRect();

              final int BUFFER = AppUtils.dpToPx(getResources(), 20);
              int HOT_AREA_BUFFER = AppUtils.dpToPx(getResources(), 30);

              final int BUFFER2 = BUFFER;
              // Each test accepts either the current or the previous point, so a fast move that
              // jumps past a zone still counts.
              if (lastX >= 0) {

                // Top left corner: adjust both top and left sides
                if (((currentX >= rect.left - HOT_AREA_BUFFER && currentX <= rect.left + HOT_AREA_BUFFER) || (lastX >= rect.left - HOT_AREA_BUFFER
                    && lastX <= rect.left + HOT_AREA_BUFFER))
                    && ((currentY <= rect.top + HOT_AREA_BUFFER && currentY >= rect.top - HOT_AREA_BUFFER) || (lastY <= rect.top + HOT_AREA_BUFFER && lastY >= rect.top
                    - HOT_AREA_BUFFER))) {
                  // resizeFramingRect takes deltas for left, top, right and bottom in that order.
                  // Dragging the top-left corner by (+10, -5) moves the left edge 10 right and the
                  // top edge 5 up.
                  cameraManager.resizeFramingRect(currentX - lastX, currentY - lastY, 0, 0);

                }

                // Top right corner: adjust both top and right sides
                else if (((currentX >= rect.right - HOT_AREA_BUFFER && currentX <= rect.right + HOT_AREA_BUFFER) || (lastX >= rect.right - HOT_AREA_BUFFER
                    && lastX <= rect.right + HOT_AREA_BUFFER))
                    && ((currentY <= rect.top + HOT_AREA_BUFFER && currentY >= rect.top - HOT_AREA_BUFFER) || (lastY <= rect.top + HOT_AREA_BUFFER && lastY >= rect.top
                    - HOT_AREA_BUFFER))) {
                  cameraManager.resizeFramingRect(0, currentY - lastY, currentX - lastX, 0);

                }

                // Bottom left corner: adjust both bottom and left sides
                else if (((currentX >= rect.left - HOT_AREA_BUFFER && currentX <= rect.left + HOT_AREA_BUFFER) || (lastX >= rect.left - HOT_AREA_BUFFER
                    && lastX <= rect.left + HOT_AREA_BUFFER))
                    && ((currentY <= rect.bottom + HOT_AREA_BUFFER && currentY >= rect.bottom - HOT_AREA_BUFFER) || (lastY <= rect.bottom + HOT_AREA_BUFFER && lastY >= rect.bottom
                    - HOT_AREA_BUFFER))) {
                  cameraManager.resizeFramingRect(currentX - lastX, 0, 0, currentY - lastY);
                }

                // Bottom Right corner: adjust both bottom and right sides
                else if (((currentX >= rect.right - HOT_AREA_BUFFER && currentX <= rect.right + HOT_AREA_BUFFER) || (lastX >= rect.right - HOT_AREA_BUFFER
                    && lastX <= rect.right + HOT_AREA_BUFFER))
                    && ((currentY <= rect.bottom + HOT_AREA_BUFFER && currentY >= rect.bottom - HOT_AREA_BUFFER) || (lastY <= rect.bottom + HOT_AREA_BUFFER && lastY >= rect.bottom
                    - HOT_AREA_BUFFER))) {
                  cameraManager.resizeFramingRect(0, 0, currentX - lastX, currentY - lastY);
                }

                // Adjusting left side: left border
                else if (((currentX >= rect.left - BUFFER2 && currentX <= rect.left + BUFFER2) || (lastX >= rect.left - BUFFER2 && lastX <= rect.left + BUFFER2))
                    && ((currentY <= rect.bottom && currentY >= rect.top) || (lastY <= rect.bottom && lastY >= rect.top))) {
                  // Edge zones use the smaller 20dp buffer and also require the point to lie
                  // between the other two edges.
                  cameraManager.resizeFramingRect(currentX - lastX, 0, 0, 0);
                }

                // Adjusting right side: right border
                else if (((currentX >= rect.right - BUFFER2 && currentX <= rect.right + BUFFER2) || (lastX >= rect.right - BUFFER2 && lastX <= rect.right + BUFFER2))
                    && ((currentY <= rect.bottom && currentY >= rect.top) || (lastY <= rect.bottom && lastY >= rect.top))) {
                  cameraManager.resizeFramingRect(0, 0, currentX - lastX, 0);
                }

                // Adjusting top side: top border
                else if (((currentY >= rect.top - BUFFER2 && currentY <= rect.top + BUFFER2) || (lastY >= rect.top - BUFFER2 && lastY <= rect.top + BUFFER2))
                    && ((currentX <= rect.right && currentX >= rect.left) || (lastX <= rect.right && lastX >= rect.left))) {
                  cameraManager.resizeFramingRect(0, currentY - lastY, 0, 0);

                }

                // Adjusting bottom side: bottom border
                else if (((currentY >= rect.bottom - BUFFER2 && currentY <= rect.bottom + BUFFER2) || (lastY >= rect.bottom - BUFFER2 && lastY <= rect.bottom + BUFFER2))
                    && ((currentX <= rect.right && currentX >= rect.left) || (lastX <= rect.right && lastX >= rect.left))) {
                  cameraManager.resizeFramingRect(0, 0, 0, currentY - lastY);
                }

                // Move the entire bounding box when dragging inside of the
                // bounding box.
                else if (
                    ((currentY <= rect.bottom - HOT_AREA_BUFFER && currentY >= rect.top + HOT_AREA_BUFFER) || (lastY <= rect.bottom - HOT_AREA_BUFFER && lastY >= rect.top
                        + HOT_AREA_BUFFER))
                        && ((currentX <= rect.right - HOT_AREA_BUFFER && currentX >= rect.left + HOT_AREA_BUFFER) || (lastX <= rect.right - HOT_AREA_BUFFER && lastX >= rect.left
                        + HOT_AREA_BUFFER))) {

                  // The move zone is the rectangle shrunk by 30dp on every side, and the whole box
                  // shifts by the same delta on both axes.
                  cameraManager.moveFramingRect(currentX - lastX, currentY - lastY);
                }
              }
            } catch (NullPointerException e) {
              // When no framing rectangle is available, the failure is only logged and the gesture
              // goes on.
              Log.e(TAG, "Framing rect not available", e);
            }
            // The view is redrawn and the point stored on every move, whether or not the rectangle
            // changed.
            v.invalidate();
            lastX = currentX;
            lastY = currentY;
            return true;
          }
        }
        return false;
      }
    };

    // Live capture starts in preview mode; file input starts on its still picture at rotation 0
    // and keeps the file's URI.
    previewing = true;
    if(isFileInput()){
      previewing = false;
      rotation = 0;
      photoUri = Uri.parse(getIntent().getStringExtra("pathToFile"));
    }

    viewfinder.setOnTouchListener(touchListener);
    setViewfinderVisible(false);
    cameraPermissionGranted=true;

    // Capture controls stay hidden until updatePreviewState shows them. For a file, the first
    // decode starts here without turning the picture.
    setCaptureMode(false);
    if(isFileInput()){
      rotatePreview(false, true);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (v.equals(recognizedText)) {
      // Item ids 1 and 3 belong to the recognized text, and 2 and 4 to the translated text.
      menu.add(Menu.NONE, 1, Menu.NONE, "Copy recognized text");
      menu.add(Menu.NONE, 3, Menu.NONE, "Share recognized text");

    } else if (v.equals(translatedText)) {
      menu.add(Menu.NONE, 2, Menu.NONE, "Copy translated text");
      menu.add(Menu.NONE, 4, Menu.NONE, "Share translated text");
    }
  }

  @Override
  protected void onDestroy() {
    // Marks the activity as finished for the tutorial checks and frees its bitmaps before the base
    // class runs.
    destroyed = true;
    this.releaseBitmaps();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first resumes a paused continuous scan; otherwise it follows handleBackPress. The key
    // is consumed in both cases.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if(this.continuousPaused) {
        // If continuous recognition is paused, simply resume scanning instead of leaving the screen.
        Log.d(TAG, "only resuming continuous recognition, not quitting...");
        resumeContinuousCapture();
        return true;
      } else {
        handleBackPress();
        return true;
      }
    } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
      // camera button press
      if (continuousCapture) {
        this.resumeWithResult();
      } else {
        captureHandler.requestPreview();
      }
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  protected void onPause() {
    this.pausePreview();
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 1928 is handled, and only the first permission's result is read.
    if(requestCode == 1928){
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        cameraPermissionGranted = true;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    setSourceLanguage(PreferenceHelper.getStringOrDefault(this, "langCodes", Locale.getDefault().getISO3Language()));
    sourceLanguage.getCode();

    loadPreferences();

    previewFrame = (FrameLayout) findViewById(R.id.preview_frame);
    surfaceView = (SurfaceView) findViewById(R.id.preview_view);
    surfaceHolder = surfaceView.getHolder();
    // The callback is added only when no surface exists yet, matching pausePreview, which removes
    // it in that case.
    if (!surfaceReady) {
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // Any running handler is paused here. resumeOcr then resumes it and opens the camera again if
    // the surface is ready.
    if (captureHandler != null) {
      captureHandler.pause();
    }

    resumeOcr();

    // A short toast names the active source language each time the screen resumes.
    Toast.makeText(this, sourceLanguage.getFullLanguageName(),
      Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus, for example after a dialog closes, applies fullscreen mode again.
    if (hasFocus) {
      hideSystemUi();
    }
  }

  public void reopenCamera(){
    // Does nothing while the surface is gone; surfaceCreated opens the camera when it returns.
    if (surfaceReady) {
      initCamera(surfaceHolder);
    }
  }
}
