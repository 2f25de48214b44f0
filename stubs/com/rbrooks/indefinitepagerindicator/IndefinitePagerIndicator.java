/*
 * Draws the dots of all pages in one centred row, where the library shows a limited sliding window
 * of dots, and ignores the dot colour and size attributes the library reads from XML.
 */
package com.rbrooks.indefinitepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for IndefinitePagerIndicator (com.ryanjeffreybrooks:indefinitepagerindicator), which
 * the registry does not serve: draws one dot per page of the attached ViewPager, the current page's
 * dot larger and darker.
 */
public class IndefinitePagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public IndefinitePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float radius = getHeight() / 4f;
        float spacing = radius * 4;
        float x = (getWidth() - spacing * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            boolean current = i == viewPager.getCurrentItem();
            paint.setColor(current ? 0xFF616161 : 0xFFBDBDBD);
            canvas.drawCircle(x + i * spacing, getHeight() / 2f, current ? radius * 1.5f : radius, paint);
        }
    }
}
