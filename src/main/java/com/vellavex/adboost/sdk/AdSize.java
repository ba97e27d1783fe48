/*
 * Stores width and height in density-independent units, with three standard slot sizes. The
 * helpers scale the sizes to physical pixels for layout params.
 */
package com.vellavex.adboost.sdk;

import android.content.Context;

public class AdSize {
    public final static AdSize BANNER = new AdSize(320, 50);
    public final static AdSize LARGE_BANNER = new AdSize(320, 100);
    public final static AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private int width;
    private int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Multiplies by the screen density and truncates. For example, at a density of 2.625 the
        // 50-unit banner height becomes 131 pixels (131.25 cut down).
        return (int)(this.height * density);
    }

    public int getWidth() {
        return this.width;
    }

    public int getWidthInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(this.width * density);
    }
}
