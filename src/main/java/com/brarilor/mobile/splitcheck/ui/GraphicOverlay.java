package com.brarilor.mobile.splitcheck.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which draws a set of custom graphics on top of an image, scaling from the image size
 * to the size of the canvas.
 */
public class GraphicOverlay extends View {
    /**
     * Held while the scales are recomputed and the graphics are drawn.
     */
    private final Object lock = new Object();
    private int imageWidth;
    private int imageHeight;
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;
    private int displayFlag = 1;

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay.
     */
    public static abstract class Graphic {
        /**
         * Draw the graphic on the supplied canvas.
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);
    }

    /**
     * The set makes the drawing order unspecified and keeps each graphic only once.
     */
    private Set<Graphic> graphics = new HashSet<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Until an image size is known, the scales stay at 1.0 and no division by zero
            // happens. For example, a canvas 1080 wide over an image 540 wide gives widthScale
            // 2.0.
            if ((imageWidth != 0) && (imageHeight != 0)) {
                widthScale = canvas.getWidth() / (float) imageWidth;
                heightScale = canvas.getHeight() / (float) imageHeight;
            }

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
