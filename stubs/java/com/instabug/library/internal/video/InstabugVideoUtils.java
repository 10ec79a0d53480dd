// Stand-in for the Instabug SDK (not served here): fits a video size into bounds.
package com.instabug.library.internal.video;

public class InstabugVideoUtils {

    /** Scales width and height down by one factor until both are within the bounds; a size within them stays. */
    public static double[] getDimensInBounded(double width, double height, int maxWidth, int maxHeight) {
        double scale = Math.min(1, Math.min(maxWidth / width, maxHeight / height));
        return new double[]{width * scale, height * scale};
    }
}
