package com.brarilor.mobile.splitcheck.dao;

/** One text row of the recognized image: the vertical range [top, bottom]. */
public class GlobalLine {
    private final int top;
    private final int bottom;

    public GlobalLine(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public boolean isInside(int y) {
        // Both ends are inclusive: a line from 10 to 20 holds y = 10 and y = 20.
        return top <= y && y <= bottom;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }
}
