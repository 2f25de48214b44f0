/*
 * Runs an intro ViewPager with previous and next arrows, a page indicator and a dots row; its
 * listener handles pages 0 to 3. When the host reports a pending upgrade, the fragment opens
 * straight on page 3 and hides the indicator, both arrows and the dots. It also records in
 * preferences that the sale page was shown and never installs the page listener. Otherwise the
 * listener keeps currentPage in step with swipes and sets the arrows and dots for each page.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ops.PreferenceHelper;

import com.brarilor.mobile.splitcheck.R;
import com.brarilor.mobile.splitcheck.ui.MainActivity;
import com.brarilor.mobile.splitcheck.util.ProVersionDiscountNotificationReceiver;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator;

import com.mikepenz.iconics.IconicsDrawable;

public class IntroPagerFragment extends Fragment {
    private MainActivity mainActivity;
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private IconicsImageButton nextButton;
    private IconicsImageButton previousButton;
    private LinearLayout dotsContainer;
    /**
     * Page the arrow buttons step from; the page listener overwrites it with each selected page,
     * so taps and swipes stay in step.
     */
    private int currentPage = 0;
    /**
     * Taken from the host's isUpgradePending; when true, the intro jumps straight to page 3.
     */
    private boolean proShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_pager, container, false);
        IndefinitePagerIndicator defaultIndicator = (IndefinitePagerIndicator) v.findViewById(R.id.page_indicator);
        // Without a MainActivity host, proShown stays false and the normal intro runs.
        if (mainActivity != null) {
            proShown = mainActivity.isUpgradePending();
            mainActivity.setDrawerOpen(true);
        }
        pager = (ViewPager) v.findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        defaultIndicator.attachToViewPager(pager);
        previousButton = (IconicsImageButton) v.findViewById(R.id.button_previous);
        nextButton = (IconicsImageButton) v.findViewById(R.id.button_next);
        if (proShown){
            defaultIndicator.setVisibility(View.INVISIBLE);
            pager.setCurrentItem(3);
            // While this fake drag is in progress, ViewPager ignores touch events, so swiping away
            // from page 3 does nothing.
            pager.beginFakeDrag();
            PreferenceHelper.putBoolean2(x(), "pro_sale_was_shown", true);
        }
        dotsContainer = (LinearLayout) v.findViewById(R.id.dots_container);
        ViewCompat.setLayoutDirection(dotsContainer, ViewCompat.LAYOUT_DIRECTION_LTR);
        IconicsDrawable d = new IconicsDrawable(mainActivity, CommunityMaterial.Icon.cmd_chevron_right);
        d.color(getResources().getColor(R.color.icon_color_active_dark));
        // Initial arrow state matches page 0, which has no previous page.
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        if (proShown) {
            currentPage = 3;
            nextButton.setVisibility(View.INVISIBLE);
            dotsContainer.setVisibility(View.GONE);
        }
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from currentPage with no bounds check. In the normal flow the listener
                // hides this arrow on page 0.
                --currentPage;
                pager.setCurrentItem(currentPage);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from currentPage with no bounds check. In the normal flow the listener
                // hides this arrow on page 3.
                ++currentPage;
                pager.setCurrentItem(currentPage);
            }
        });
        if (!proShown) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int pos) {
                    currentPage = pos;
                    switch (pos) {
                        case 0:
                            previousButton.setVisibility(View.INVISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                        // Pages 1 and 2 show both arrows and the dots; page 3 hides the next arrow
                        // and removes the dots.
                        case 2:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            dotsContainer.setVisibility(View.VISIBLE);
                            // Runs on every selection of page 2, including when coming back from
                            // page 3.
                            if (pos == 2)
                                ProVersionDiscountNotificationReceiver.scheduleDiscountNotification(x());
                            break;
                        case 3:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.INVISIBLE);
                            dotsContainer.setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    private Context x() {
        // Returns the current context, which is null once the fragment is detached.
        return getContext();
    }
}
