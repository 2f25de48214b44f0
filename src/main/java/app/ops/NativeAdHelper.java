/*
 * Fetches Google native ads in advance into a queue and shows them inside a caller's ViewGroup.
 * initAds must run first: it builds the shared AdLoader, whose callbacks append each loaded
 * app-install or content ad to pendingAds, and it starts the first load. nextAd and pollAd take
 * the oldest queued ad and call preloadAd, which requests one more ad when no load is running and
 * at most one ad is waiting. bindAd picks a layout for the ad's kind, swaps it into the container
 * and fills the text, images and rating. destroyAd releases an ad of either kind.
 */
package app.ops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.ads.AdOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;

import com.brarilor.mobile.splitcheck.R;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NativeAdHelper {

    /**
     * Null until initAds runs; while it is null, preloadAd does nothing and pollAd returns only
     * what is already queued.
     */
    private static AdLoader adLoader;
    /**
     * Thread-safe queue that holds loaded ads in arrival order until pollAd removes them.
     */
    private static Queue<NativeAd> pendingAds = new ConcurrentLinkedQueue<NativeAd>();

    public static void bindAd(ViewGroup viewGroup, NativeAd nativeAd) {
        // A null container is ignored, and an ad of any other kind leaves the container unchanged.
        if (viewGroup == null) {
            return;
        }
        if (nativeAd instanceof NativeAppInstallAd) {
            NativeAppInstallAd ad = (NativeAppInstallAd) nativeAd;
            NativeAppInstallAdView adView = inflateInstallAdView(viewGroup);
            fillInstallAd(ad, adView);
        } else if (nativeAd instanceof NativeContentAd) {
            NativeContentAd ad = (NativeContentAd) nativeAd;
            NativeContentAdView adView = inflateContentAdView(viewGroup);
            fillContentAd(ad, adView);
        }
    }

    private static NativeContentAdView inflateContentAdView(ViewGroup viewGroup) {
        NativeContentAdView adView = (NativeContentAdView) ((LayoutInflater)
                viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_unified, null);
        adView.setHeadlineView(adView.findViewById(R.id.native_ad_title));
        adView.setBodyView(adView.findViewById(R.id.native_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));
        adView.setImageView(adView.findViewById(R.id.native_ad_image));
        // The native_ad_loader_stub view in this layout is hidden before the ad is shown.
        adView.findViewById(R.id.native_ad_loader_stub).setVisibility(View.GONE);
        // Any earlier ad view or other child is removed, so the container holds one ad at a time,
        // and it is made visible in case it was hidden.
        viewGroup.removeAllViews();
        viewGroup.addView(adView);
        viewGroup.setVisibility(View.VISIBLE);
        return adView;
    }

    private static NativeAppInstallAdView inflateInstallAdView(ViewGroup viewGroup) {
        NativeAppInstallAdView adView = (NativeAppInstallAdView) ((LayoutInflater)
                viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_install, null);
        // Each asset view is registered on the ad view so that fillInstallAd can read it back
        // through the getters.
        adView.setMediaView(adView.findViewById(R.id.native_ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.install_ad_title));
        adView.setBodyView(adView.findViewById(R.id.install_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.install_ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.native_icon_view));
        adView.setStarRatingView(adView.findViewById(R.id.native_ad_rating_bar));
        viewGroup.removeAllViews();
        viewGroup.addView(adView);
        viewGroup.setVisibility(View.VISIBLE);
        return adView;
    }

    public static void initAds(Context context) {
        // Mute is turned off, so video ads start with sound.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        // The ad unit id comes from a string resource; each loaded ad of either kind is only
        // queued, and it is shown when nextAd takes it.
        adLoader = new AdLoader.Builder(context, context.getString(R.string.ad_unit_id))
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        pendingAds.add(ad);
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        pendingAds.add(ad);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    // Nothing retries here; a new load starts only on the next pollAd or preloadAd
                    // call.
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Load failures are ignored
                    }
                })
                .withNativeAdOptions(new AdOptions.AdOptionsBuilder()
                        .setImageOrientation(2)
                        .setRequestCustomMute(false)
                        .setVideoOptions(videoOptions)
                        .build())
                .build();
        // Starts the first load right away, so an ad may already be waiting by the first nextAd
        // call.
        preloadAd();
    }

    public static void destroyAd(NativeAd ad) {
        // Null and ads of other kinds are ignored.
        if (ad != null) {
            if (ad instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) ad).destroy();
            } else if (ad instanceof NativeContentAd) {
                ((NativeContentAd) ad).destroy();
            }
        }
    }

    public static AdRequest buildAdRequest() {
        // Every load in preloadAd uses a new request built here with the listed test devices.
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("9FDADC282E1D58D2185EF576DBDFD8F7")
                .build();
    }

    /**
     * Takes the next loaded ad, if any, and starts loading more.
     *
     * @return the ad or null if none is loaded
     */
    public static NativeAd pollAd() {
        // Polls before preloading, so the queue size that preloadAd checks already excludes this
        // ad; returns null when the queue is empty.
        NativeAd ad = pendingAds.poll();
        preloadAd();
        return ad;
    }

    public static void preloadAd() {
        // Loads only when the loader exists, no load is running and at most one ad is queued,
        // asking for one ad each time, e.g. with one ad waiting a second is fetched, and with two
        // none is.
        if (adLoader != null && pendingAds.size() <= 1 && !adLoader.isLoading()) {
            adLoader.loadAds(buildAdRequest(), 1);
        }
    }


    /**
     * Populates a {@link NativeAppInstallAdView} object with data from a given
     * {@link NativeAppInstallAd}.
     *
     * @param nativeAppInstallAd the object containing the ad's assets
     * @param adView             the view to be populated
     */
    private static void fillInstallAd(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());

        // A missing or zero rating hides the rating bar; a nonzero rating is set and the bar is
        // shown.
        if (nativeAppInstallAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAppInstallAd.getStarRating().floatValue());
            if (nativeAppInstallAd.getStarRating().floatValue() == 0) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }
        // Made visible for every install ad.
        adView.getMediaView().setVisibility(View.VISIBLE);
        // The ad is attached to its view only after all its assets are filled in.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Populates a {@link NativeContentAdView} object with data from a given
     * {@link NativeContentAd}.
     *
     * @param nativeContentAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    private static void fillContentAd(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());

        ((Button) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());


        List<NativeAd.Image> images = nativeContentAd.getImages();
        // Only the first image is shown; when there is none, the image view is hidden.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        } else {
            adView.getImageView().setVisibility(View.GONE);
        }
        adView.setNativeAd(nativeContentAd);
    }

    public static NativeAd nextAd(ViewGroup viewGroup) {
        // A null container returns null without taking an ad from the queue.
        if (viewGroup != null) {
            NativeAd ad = NativeAdHelper.pollAd();
            if (ad != null) {
                NativeAdHelper.bindAd(viewGroup, ad);
            }
            // The bound ad is returned so the caller can keep it and later pass it to destroyAd.
            return ad;
        }
        return null;
    }

    public static NativeAd getNextAd(ViewGroup viewGroup) {
        // Same as nextAd.
        return nextAd(viewGroup);
    }
}
