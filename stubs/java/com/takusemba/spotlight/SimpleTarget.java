// Stand-in for the Spotlight library (not served here): a circular spot at a point (or a view's centre) with a title.
package com.takusemba.spotlight;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;

public class SimpleTarget implements Target {
    private final PointF point;
    private final float radius;
    private final CharSequence title;

    private SimpleTarget(PointF point, float radius, CharSequence title) {
        this.point = point;
        this.radius = radius;
        this.title = title;
    }

    @Override
    public PointF getPoint() {
        return point;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    public static class Builder {
        private PointF point = new PointF();
        private float radius = 100f;
        private CharSequence title;

        /** The activity is not needed by this stand-in; the signature matches the callers. */
        public Builder(Activity activity) {
        }

        /** Screen coordinates of the spot's centre. */
        public Builder setPoint(float x, float y) {
            point = new PointF(x, y);
            return this;
        }

        /** The centre of the given view, in screen coordinates. */
        public Builder setPoint(View view) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            point = new PointF(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public SimpleTarget build() {
            return new SimpleTarget(point, radius, title);
        }
    }
}
