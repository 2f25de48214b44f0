package com.brarilor.mobile.splitcheck.camera;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The shutter of the capture screen: takes the picture, then recognizes the framed part. */
public class FabShutterButton extends FloatingActionButton {

    /**
     * The two-argument constructor lets the layout inflater create the button from XML.
     */
    public FabShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
