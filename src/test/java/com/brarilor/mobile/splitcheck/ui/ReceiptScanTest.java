/*
 * Runs receipt scanning end to end under Robolectric with native graphics. A drawn receipt bitmap
 * reaches the capture screen either through the gallery path or the camera path, and the dishes on
 * the check screen are then compared as text. scanFile and returnResult pass the
 * started-for-result intents along by hand, because the test plays both the gallery and the relay
 * between the two activities. The qualifiers fix the screen at w480dp-h640dp-mdpi.
 */
package com.brarilor.mobile.splitcheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.core.CaptureActivity;
import com.brarilor.mobile.splitcheck.core.CaptureDevice;
import com.brarilor.mobile.splitcheck.dao.Bill;
import com.brarilor.mobile.splitcheck.dao.Dish;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.TestSupport;
import app.ops.PreferenceHelper;

/** J4, J5: a receipt scanned from the check screen ends as dishes on the bill. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h640dp-mdpi")
public class ReceiptScanTest {

    private MainActivity main;
    /**
     * Holds the capture screen from the last scanFile or gallery test, so that later view lookups
     * can reach it.
     */
    private CaptureActivity capture;

    @Before
    public void setUp() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // FirebaseInitProvider's work
        startMain();
    }

    private void startMain() {
        // Each call builds a new MainActivity on the check page; tests call it again to pick up
        // state changed in the meantime, such as a queued ad or a purchase.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showCheckPage();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A native content ad with fixed texts and no images, handed to AdLoader.queueAd; destroy does
     * nothing.
     */
    private static class ReceiptAd extends NativeContentAd {
        public CharSequence getHeadline() { return "Lunch for two"; }
        public CharSequence getBody() { return "Every weekday"; }
        public CharSequence getCallToAction() { return "Book"; }
        public List<NativeAd.Image> getImages() { return Collections.emptyList(); }
        public void destroy() { }
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void pictureFromTheGalleryBecomesDishes() throws Exception {
        Bitmap receipt = CaptureDevice.receipt("Soup|4.50", "Steak|12.00", "Wine|7.25", "Total|23.75");
        // The three item rows become dishes, and the Total row does not.
        assertEquals("[Soup 4.50, Steak 12.00, Wine 7.25]", dishes(scanFile(receipt)));
    }

    @Test
    public void photographedReceiptBecomesDishes() throws Exception {
        // CAMERA is granted before the click, and the camera is installed before the capture
        // screen opens it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureDevice.installCamera();
        main.findViewById(R.id.camera_button).performClick();
        // peek leaves the request queued, so returnResult can take it later with getNext.
        CaptureActivity capture = CaptureDevice.start(shadowOf(main).peekNextStartedActivityForResult().intent);
        Camera camera = capture.getCameraManager().getCamera();
        Bitmap receipt = CaptureDevice.receipt("Soup|4.50", "Steak|12.00", "Wine|7.25", "Total|23.75");
        CaptureDevice.photograph(capture, receipt);
        // The shutter focuses on the centre of the picture, inside the camera's -1000..1000 range.
        assertEquals(new Rect(-15, -15, 15, 15), camera.getParameters().getFocusAreas().get(0).rect);
        returnResult(capture);
        assertEquals("[Soup 4.50, Steak 12.00, Wine 7.25]", dishes(main.getBill()));
    }

    @Test
    public void aTapOnThePreviewOfACameraWithoutAutofocusLeavesTheControlsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureDevice.installCamera();
        main.findViewById(R.id.camera_button).performClick();
        CaptureActivity capture = CaptureDevice.start(shadowOf(main).peekNextStartedActivityForResult().intent);
        // Only FIXED is left among the focus modes, so the camera has no autofocus when the tap
        // arrives.
        shadowOf(capture.getCameraManager().getCamera().getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        capture.findViewById(R.id.touch_overlay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Both controls stay clickable after a down event at 10,10 on the overlay.
        assertTrue(capture.findViewById(R.id.shutter_button).isClickable());
        assertTrue(capture.findViewById(R.id.back_button).isClickable());
    }

    @Test
    public void theGalleryPictureIsClosedOnceDecoded() throws Exception {
        Uri picture = CaptureDevice.galleryImage(CaptureDevice.receipt("Soup|4.50", "Total|4.50"));
        boolean[] closed = {false};
        // The content resolver hands out this stream for the picture's URI, and its close sets the
        // flag, which shows whether the decoding code closed it.
        shadowOf(main.getContentResolver()).registerInputStream(picture, new FileInputStream(picture.getPath()) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
                super.close();
            }
        });
        // pathToFile carries the URI as a string, the same extra that scanFile checks on the
        // intent the check screen sends.
        capture = CaptureDevice.start(new Intent(main, CaptureActivity.class).putExtra("pathToFile", picture.toString()));
        // waitFor idles and sleeps up to 600 times at 50 ms each, 30 s in all, and returns even if
        // the condition never holds; the assertion decides.
        CaptureDevice.waitFor(() -> capture.getOriginalBitmap() != null);
        assertTrue(closed[0]);
    }

    @Test
    public void scanPanelShowsTheQueuedAdToFreeUsersOnly() throws Exception {
        Bitmap receipt = CaptureDevice.receipt("Soup|4.50", "Total|4.50");
        // The ad is queued before startMain, so the new activity's loader receives it.
        AdLoader.queueAd(new ReceiptAd());
        startMain();
        scanFile(receipt);
        ViewGroup panelAd = capture.findViewById(R.id.ad_container);
        assertTrue(panelAd.getChildAt(0) instanceof NativeContentAdView);

        // After buyPro, a new activity and a new scan leave the container empty even though an ad
        // is queued.
        TestSupport.buyPro();
        AdLoader.queueAd(new ReceiptAd());
        startMain();
        scanFile(receipt);
        panelAd = capture.findViewById(R.id.ad_container);
        assertEquals(0, panelAd.getChildCount());
    }

    @Test
    public void receiptSettingsShapeTheDishes() throws Exception {
        // Each string is one row, as name|price; Service is a row with no price, directly above
        // charge|2.00.
        Bitmap receipt = CaptureDevice.receipt("Cake|1 234,50", "Coupon|3.00-", "Service", "charge|2.00",
                "Discount|1.00", "Tax|0.50", "Total|1 233.00", "Cash|1 300.00");
        Bill bill = scanFile(receipt);
        // With the defaults, the priceless Service row joins the row below it, 1 234,50 reads as
        // 1234.50, and the trailing minus makes Coupon negative. Discount and Tax go to bill
        // fields, and Total and Cash make no dish.
        assertEquals("[Cake 1234.50, Coupon -3.00, Service charge 2.00]", dishes(bill));
        assertEquals(new BigDecimal("1.00"), bill.getDiscount());
        assertEquals(new BigDecimal("0.50"), bill.getTax());

        // Back on the check page, the keys are written directly, as the settings switches would
        // write them.
        main.showCheckPage();
        ShadowLooper.idleMainLooper();
        PreferenceHelper.putBoolean(main, "ocr_join_above_line", false);
        PreferenceHelper.putBoolean(main, "ocr_minus_at_the_end", false);
        PreferenceHelper.putBoolean(main, "ocr_space_between_thousands_hundreds", false);
        // With all three off: Service no longer joins and leaves only charge, the thousands space
        // stays in 1 234.50, and 3.00- loses its minus.
        assertEquals("[Cake 1 234.50, Coupon 3.00, charge 2.00]", dishes(scanFile(receipt)));
    }

    /** Picture button, the gallery's answer, the capture screen's result back on the check screen. */
    private Bill scanFile(Bitmap receipt) throws Exception {
        // The file button starts a GET_CONTENT pick, and the test answers it with the picture's
        // URI as a gallery would.
        main.findViewById(R.id.file_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(CaptureDevice.galleryImage(receipt)));
        // The check screen then starts the capture screen with the file in pathToFile; peek leaves
        // that request for returnResult.
        Intent captureIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertNotNull(captureIntent.getStringExtra("pathToFile"));
        capture = CaptureDevice.start(captureIntent);
        // recognize waits for the still picture, presses the shutter, and waits until the capture
        // screen finishes.
        CaptureDevice.recognize(capture);
        returnResult(capture);
        return main.getBill();
    }

    private void returnResult(CaptureActivity capture) {
        // Takes the capture request off the queue and delivers the capture screen's result code
        // and intent to the check screen; the idle lets the dishes be added.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static String dishes(Bill bill) {
        List<String> dishes = new ArrayList<>();
        for (Dish dish : bill.getDishesInBill()) {
            // A negative dish keeps a positive price with isNegativePrice set, so the sign is
            // added here, giving Coupon -3.00.
            dishes.add(dish.getName() + " " + (dish.isNegativePrice() ? "-" : "") + dish.getPrice());
        }
        return dishes.toString();
    }
}
