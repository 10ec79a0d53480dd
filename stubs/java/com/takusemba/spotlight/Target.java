// Stand-in for the Spotlight library (not served here): a spot to highlight, with the text shown for it.
package com.takusemba.spotlight;

import android.graphics.PointF;

public interface Target {
    PointF getPoint();

    float getRadius();

    CharSequence getTitle();
}
