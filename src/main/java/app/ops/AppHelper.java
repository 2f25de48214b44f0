/*
 * Gathers static helpers the app shares: intent resolution checks, probes for Play Services,
 * network, memory and storage, RecyclerView position lookup, and the rate, store, email and share
 * flows. Shared state lives in public static flags. playServicesEnabled and
 * recoverableErrorsAllowed drive both Play Services checks. ratingStars carries the star count
 * from the rating listener to the logging and email code in the other dialog listeners. rateApp
 * either asks the Play in-app review API or builds a RateDialog whose callbacks hand off to
 * openStore or sendEmail. openStore casts its activity to MainActivity for event logging.
 */
package app.ops;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.text.TextUtilsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

import rating.RateDialog;
import settings.AppSettings;

import java.util.List;
import java.util.Locale;

public class AppHelper {

  public static boolean debugBuild;
  public static boolean analyticsEnabled = true;
  public static boolean sharingEnabled;
  public static boolean crashReportingEnabled;

  public static boolean playServicesEnabled = true;
  /**
   * The value both Play Services checks return when the error is user-resolvable, so such a device
   * can still count as usable.
   */
  public static boolean recoverableErrorsAllowed = true;
  public static boolean adsAllowed;

  public static boolean rateShown = false;
  public static boolean reviewRequested = false;
  /**
   * The last rating reported by the rate dialog, truncated to an int, and read later by the
   * threshold and feedback listeners.
   */
  public static int ratingStars;

  public static boolean premiumUnlocked = false;
  public static boolean trialActive = false;
  public static boolean storageLow = false;
  public static boolean cacheEnabled = true;
  public static boolean offlineMode = false;

  /**
   * Cached once the Firebase lookup succeeds, and null until then.
   */
  public static String installationId;
  /**
   * Set while a lookup is pending, so repeated calls do not start a second one.
   */
  public static boolean installationIdLoading;

  /**
   * Returns true only when at least one activity resolves the intent; a null context or a null
   * result list counts as unhandled.
   */
  public static boolean canHandleIntent(Context context, Intent intent) {

    if (context == null) { return false; }

    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

    if (list == null) { return false; }

    return list.size() > 0;
  }

  public static void setAdsStatus(Context context, String status) {
    PreferenceHelper.putString2(context, "adsStatus", status);
  }

  /**
   * Starts the asynchronous Firebase Installations lookup on first use and returns the fixed
   * fallback string until the listener stores the result, so early callers such as the email
   * footer can get the fallback. On failure the loading flag is cleared and the next call retries.
   */
  public static String getInstallationId() {

    if (installationId == null && !installationIdLoading) {

      installationIdLoading = true;
      FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          if (task.isSuccessful()) {

            installationId = task.getResult();
            // Also tags Crashlytics reports with the same id.
            FirebaseCrashlytics.getInstance().setUserId(installationId);
          }

          installationIdLoading = false;
        }
      });
    }

    return installationId != null? installationId : "123456789";
  }

  /**
   * Prefers the position in the binding adapter; when that is NO_POSITION, falls back to the
   * holder's layout position.
   */
  public static int getViewHolderPosition(RecyclerView.ViewHolder holder) {

    int position = holder.getBindingAdapterPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = holder.getLayoutPosition();
    }

    return position;
  }

  public static int getPosition(RecyclerView.ViewHolder holder) {
    return getViewHolderPosition(holder);
  }

  /**
   * A missing stored status or "0" never matches. Otherwise the method matches when test equals
   * the stored status or equals the fallback string used by getInstallationId; for example, with
   * "abc" stored, "abc" matches, and with "0" stored nothing does.
   */
  public static boolean matchesAdsStatus(Context context, String test) {

    String status = PreferenceHelper.getString2(context, "adsStatus");
    boolean matched = status != null && !status.equals("0");

    if (matched) {
      matched = status.equals(test) || "123456789".equals(test);
    }

    return matched;
  }

  /**
   * Returns false for a null activity or when playServicesEnabled is off. A user-resolvable error
   * can show the Play Services dialog (request code 1357) and returns recoverableErrorsAllowed.
   * Any other error can show a toast and returns false. On success the method also confirms that
   * the Play Services package is installed.
   */
  public static boolean checkPlayServices(Activity activity, boolean showErrorDialog) {

    boolean resolvableError;
    int resultCode;

    if (activity == null) { return false; }
    if (!playServicesEnabled) { return false; }

    AppSettings.getInstance(activity);

    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    resultCode = api.isGooglePlayServicesAvailable(activity);
    resolvableError = (resultCode != ConnectionResult.SUCCESS);

    if (resolvableError) {

      if (api.isUserResolvableError(resultCode)) {

        if (showErrorDialog) {
          api.getErrorDialog(activity, resultCode, 1357).show();
        }

        return recoverableErrorsAllowed;
      }
      else {

        if (showErrorDialog) {
          Toast.makeText(activity, R.string.ah_unsupported_device, Toast.LENGTH_LONG).show();
        }

        return false;
      }
    }

    // Even with SUCCESS, a missing package makes the method report Play Services as unavailable.
    try { activity.getPackageManager().getPackageInfo("com.google.android.gms", 0); }
    catch (PackageManager.NameNotFoundException e) { return false; }

    return true;
  }

  /**
   * Makes the same decision as checkPlayServices, but shows no UI and skips the package lookup, so
   * any Context will do.
   */
  public static boolean isPlayServicesAvailable(Context context) {

    int resultCode;
    boolean resolvableError;

    if (context == null) { return false; }
    if (!playServicesEnabled) { return false; }

    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    resultCode = api.isGooglePlayServicesAvailable(context);
    resolvableError = (resultCode != ConnectionResult.SUCCESS);

    if (resolvableError) {

      if (api.isUserResolvableError(resultCode)) {
        return recoverableErrorsAllowed;
      }
      else { return false; }
    }

    return true;
  }

  /**
   * Reads the connected state of the active network; no active network means offline. The toast
   * appears only when offline and showToast is true.
   */
  public static boolean isNetworkAvailable(Context context, boolean showToast) {

    boolean isAvailable = false;
    if (context == null) { return false; }

    NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

    if (info != null && info.isConnected()) { isAvailable = true; }
    if (!isAvailable && showToast) {
      Toast.makeText(context, context.getString(R.string.ah_no_internet), Toast.LENGTH_LONG).show();
    }

    return isAvailable;
  }

  /**
   * True when the default locale lays text out left to right.
   */
  public static boolean isLeftToRight() {
    return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
  }

  /**
   * Converts total RAM from bytes to MiB (1048576 = 1024 × 1024) and reports low memory at 1024
   * MiB or less. For example, 1,073,741,824 bytes gives 1024, which counts as low. If the
   * ActivityManager is missing, the result is false.
   */
  public static boolean isLowMemoryDevice(Context context) {

    boolean lowMemory = false;

    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    if (manager != null) {
      manager.getMemoryInfo(info);

      lowMemory = info.totalMem / 1048576L <= 1024;
    }

    return lowMemory;
  }

  /**
   * Registering a null receiver returns the current sticky ACTION_DEVICE_STORAGE_LOW broadcast if
   * there is one, so a non-null intent means the low-storage condition is currently set.
   */
  public static boolean isLowStorage(Context context) {

    boolean lowStorage;
    Intent i = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));

    lowStorage = i != null;

    return lowStorage;
  }

  /**
   * Treats order ids that start with "GPA." as Google Play orders; orderId must be non-null.
   */
  public static boolean isGooglePlayOrder(String orderId) {
    return orderId.startsWith("GPA.");
  }

  /**
   * Launches only when fetching ReviewInfo succeeded; a failed request ends here without any
   * message.
   */
  private static void launchReviewFlow(ReviewManager manager, Activity activity, Task<ReviewInfo> task) {

    if (task.isSuccessful()) {
      manager.launchReviewFlow(activity, task.getResult());
    }
  }

  /**
   * On API 21 and up, when the activity reports wasPremium and forceDialog is false, uses the Play
   * in-app review flow; every other case gets the custom RateDialog.
   */
  public static void rateApp(Context context, final MainActivity activity, boolean fromDialog, boolean forceDialog) {

    if (Build.VERSION.SDK_INT >= 21 && activity.wasPremium() && !forceDialog) {
      requestReview(context, activity);
    }
    else {
      showRateDialog(activity, fromDialog);
    }
  }

  /**
   * Works in two steps: it requests ReviewInfo asynchronously, then launches the review flow from
   * that request's completion callback.
   */
  private static void requestReview(Context context, Activity activity) {

    ReviewManager manager = ReviewManagerFactory.create(context);
    Task<ReviewInfo> reviewInfo = manager.requestReviewFlow();
    reviewInfo.addOnCompleteListener(task -> launchReviewFlow(manager, activity, task));
  }

  /**
   * Builds the dialog with a 4.0 threshold. Its threshold listener dismisses the dialog, logs the
   * event and opens the store listing; its feedback listener emails the submitted text with
   * ratingStars in the subject.
   */
  private static void showRateDialog(final MainActivity activity, boolean fromDialog) {

    RateDialog.Builder builder;
    RateDialog dialog;

    builder = new RateDialog.Builder(activity)
        .setThreshold(4.0F)
        .setIcon(activity.getResources().getDrawable(R.drawable.dr_rate_splitcheck))
        .setTitle(activity.getString(R.string.dr_enjoying))
        .setTitleTextColor(R.color.dr_message_text)
        .setNegativeButtonText(activity.getString(R.string.dr_no_thanks).toUpperCase())
        .setNeutralButtonText(activity.getString(R.string.dr_later).toUpperCase())
        .setNegativeButtonTextColor(2131100641)
        .setNeutralButtonTextColor(2131100641)
        .setAccentColor(2131099727)
        .setFormTitle(activity.getString(R.string.dr_share))
        .setFormHint(null)
        .setFormSubmitText(activity.getString(R.string.dr_no_positive_btn).toUpperCase())
        .setFormCancelText(activity.getString(R.string.dr_contact_us).toUpperCase())
        .setFormTitleColor(R.color.dr_rating_text)
        .setOnRatingChangedListener(new RateDialog.Builder.RatingListener() {
          @Override
          public void onRatingChanged(float rating, boolean fromUser) {
            // Stored statically so the logging and the email subject in the other listeners can
            // use it.
            ratingStars = (int) rating;
          }})
        .setOnThresholdReachedListener(new RateDialog.Builder.ThresholdListener() {
          @Override
          public void onThresholdReached(RateDialog dialog, float rating, boolean thanksButton) {
            dialog.dismiss();
            activity.logEvent("Rate App - " + ratingStars);
            AppHelper.openStore(activity, "Rate Dialog", "com.example.mobile.splitcheck");
          }})
        .setOnFeedbackSubmitListener(new RateDialog.Builder.FeedbackListener() {
          @Override
          public void onFeedbackSubmitted(String feedbackText) {
            activity.logEvent("Rate App -  - " + ratingStars);
            AppHelper.sendEmail(activity, activity.getString(R.string.dr_feedback_email_subject, ratingStars), feedbackText, true);
          }});

    // The session count of 3 is set only when the dialog is not opened from another dialog.
    if (!fromDialog) { builder.setSessionCount(3); }

    dialog = builder.build();

    // Any exception from showing the dialog or styling its window is swallowed, and the method
    // simply returns.
    try {
      dialog.show();

      if (dialog.getWindow() != null) { ViewHelper.setupDialogWindow(dialog.getWindow()); }
    }
    catch (Exception ex) { return; }
  }

  public static void onRateDismissed(Activity activity, boolean fromEdge) {}

  /**
   * Tries the store URL first and then the web store URL, each built by appending packageName to a
   * prefix from AppSettings. It logs which route was taken and whether the package is the app
   * itself. If neither route resolves, only the app's own package shows a toast. The activity must
   * be a MainActivity for the logging casts.
   */
  public static void openStore(Activity activity, String source, String packageName) {

    Intent intent;

    if (activity == null) { return; }
    AppSettings settings = AppSettings.getInstance(activity);

    // Launch store
    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getStoreUrl() + packageName));

    // NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens
    // it in a separate task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

    if (canHandleIntent(activity, intent)) {

      if (packageName.equals("com.example.mobile.splitcheck")) {
        ((MainActivity) activity).logEvent("Rate App - Store - " + source);
      }
      else {
        ((MainActivity) activity).logEvent("Install App - Store - " + packageName + " - " + source);
      }

      activity.startActivity(intent);
    }
    else {

      // Launch browser

      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getStoreWebUrl() + packageName));

      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

      if (canHandleIntent(activity, intent)) {

        if (packageName.equals("com.example.mobile.splitcheck")) {
          ((MainActivity) activity).logEvent("Rate App - Browser - " + source);
        }
        else {
          ((MainActivity) activity).logEvent("Install App - Browser - " + packageName + " - " + source);
        }

        activity.startActivity(intent);
      }
      else {

        if (packageName.equals("com.example.mobile.splitcheck")) {
          Toast.makeText(activity, activity.getResources().getString(R.string.app_no_store), Toast.LENGTH_LONG).show();
        }

        if (packageName.equals("com.example.mobile.splitcheck")) {
          ((MainActivity) activity).logEvent("Rate App - None - " + source);
        }
        else {
          ((MainActivity) activity).logEvent("Install App - None - " + packageName + " - " + source);
        }
      }
    }
  }

  public static void openAppPage(final MainActivity activity, String url) {

    // Logs before the resolvability check, so the event is recorded even when nothing can open the
    // URL.
    activity.logEvent("App Page - " + url);

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

    if (canHandleIntent(activity, intent)) { activity.startActivity(intent); }
  }

  public static void recycleBitmap(Bitmap bitmap) {
    // Null-safe; the bitmap must not be drawn after it is recycled.
    if (bitmap != null) { bitmap.recycle(); }
  }

  /**
   * Sends an ACTION_SEND with type message/rfc822 to the fixed feedback address, and a null
   * subject falls back to the feedback string resource. The body is the message resource, then the
   * optional messageText, then, if sendVersion is true, one pipe-separated line of app version,
   * Android release, brand and model, installation id and premium flag.
   */
  public static void sendEmail(final MainActivity activity, String subject, String messageText, boolean sendVersion) {

    String text;
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });

    if (subject == null) { subject = activity.getResources().getString(R.string.mail_feedback); }

    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    text = activity.getResources().getString(R.string.mail_message) + "\n\n";

    if (messageText != null) { text += messageText + "\n\n"; }

    if (sendVersion) {

      // getInstallationId may start its lookup here and return the fallback if the lookup has not
      // finished.
      text += "2.0.1 | " + Build.VERSION.RELEASE + " | " +
          Build.BRAND + " " + Build.MODEL + " | " + getInstallationId() + " | " + activity.isPremium();
    }

    intent.putExtra(Intent.EXTRA_TEXT, text);

    // If no app can handle the chooser intent, a toast is shown instead of throwing.
    try { activity.startActivity(Intent.createChooser(intent, null)); }
    catch (android.content.ActivityNotFoundException ex) {
      Toast.makeText(activity, activity.getResources().getString(R.string.app_no_mail), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A non-null shareText comes first and is followed by the app name and link, and is logged as a
   * check share. A null shareText builds a generic description from a format resource filled with
   * three characters made from code points, and is logged as an app share. The subject is attached
   * only when it is non-null.
   */
  public static void shareApp(MainActivity activity, String shareText, String subject) {

    String text;

    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

    intent.setType("text/plain");

    text = shareText != null? shareText + "\n\n" : "";

    if (shareText != null) {

      text += activity.getString(R.string.app_name) + " - http://share.example/app";
    }
    else {

      text += activity.getString(R.string.app_name) + " - " + activity.getString(R.string.share_description_eng,
          new String(Character.toChars(0x1F4C3)),
          new String(Character.toChars(0x23F3)),
          new String(Character.toChars(0x1F4F7))) + " http://share.example/app";
    }

    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

    if (subject != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    try {
      activity.startActivity(Intent.createChooser(intent, null));

      // Logged only after startActivity returns, so a failed launch logs the no-app event instead.
      if (shareText == null) {
        activity.logEvent("Share - App");
      }
      else {
        activity.logEvent("Share - Check");
      }
    }
    catch (android.content.ActivityNotFoundException ex) {
      activity.logEvent("Share - No app to share");
      Toast.makeText(activity, activity.getString(R.string.app_no_share), Toast.LENGTH_LONG).show();
    }
  }
}
