// Stand-in for the Spotlight library (not served here): dims the screen, cuts a circle at each target and shows its title; a tap moves on.
package com.takusemba.spotlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Spotlight {
    public interface OnSpotlightStartedListener {
        void onStarted();
    }

    public interface OnSpotlightEndedListener {
        void onEnded();
    }

    private final Activity activity;
    private Target[] targets = new Target[0];
    private OnSpotlightStartedListener startedListener;
    private OnSpotlightEndedListener endedListener;

    private Spotlight(Activity activity) {
        this.activity = activity;
    }

    public static Spotlight with(Activity activity) {
        return new Spotlight(activity);
    }

    public Spotlight setTargets(Target... targets) {
        this.targets = targets;
        return this;
    }

    public Spotlight setOnSpotlightStartedListener(OnSpotlightStartedListener listener) {
        startedListener = listener;
        return this;
    }

    public Spotlight setOnSpotlightEndedListener(OnSpotlightEndedListener listener) {
        endedListener = listener;
        return this;
    }

    public void start() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Overlay overlay = new Overlay(activity);
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (startedListener != null) startedListener.onStarted();
        overlay.show(0);
    }

    private class Overlay extends FrameLayout {
        private final Paint dim = new Paint();
        private final TextView title;
        private int index;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            setClickable(true);
            // The overlay colour is fixed here, while the library lets callers set it with
            // setOverlayColor.
            dim.setColor(0xCC000000);
            title = new TextView(context);
            title.setTextColor(Color.WHITE);
            title.setTextSize(18f);
            title.setGravity(Gravity.CENTER);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            title.setPadding(pad, pad, pad, pad);
            addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setOnClickListener(v -> show(index + 1));
        }

        void show(int i) {
            // Targets switch at once, with no animation or duration, unlike the library, which
            // animates each spot.
            index = i;
            if (i >= targets.length) {
                ((ViewGroup) getParent()).removeView(this);
                if (endedListener != null) endedListener.onEnded();
                return;
            }
            Target target = targets[i];
            title.setText(target.getTitle());
            // Title goes below the spot in the upper half of the screen, above it in the lower half.
            int height = getResources().getDisplayMetrics().heightPixels;
            PointF p = target.getPoint();
            LayoutParams lp = (LayoutParams) title.getLayoutParams();
            if (p.y < height / 2f) {
                lp.gravity = Gravity.TOP;
                lp.topMargin = (int) (p.y + target.getRadius());
                lp.bottomMargin = 0;
            } else {
                lp.gravity = Gravity.BOTTOM;
                lp.bottomMargin = (int) (height - p.y + target.getRadius());
                lp.topMargin = 0;
            }
            title.setLayoutParams(lp);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (index < targets.length) {
                Target t = targets[index];
                path.addCircle(t.getPoint().x - origin[0], t.getPoint().y - origin[1], t.getRadius(), Path.Direction.CW);
            }
            canvas.drawPath(path, dim);
        }
    }
}
