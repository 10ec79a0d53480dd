// Stand-in for the Alerter library (not served here): a banner (icon, title, text) over the top of an activity.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class Alerter {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static WeakReference<View> current = new WeakReference<>(null);

    private final Activity activity;
    private final LinearLayout banner;
    private final ImageView icon;
    private final TextView title;
    private final TextView text;
    private long duration = 3000L;
    private boolean infinite;
    private View.OnClickListener clickListener;

    private Alerter(Activity activity) {
        this.activity = activity;
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);
        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(pad, pad, pad, pad);
        banner.setClickable(true);
        icon = new ImageView(activity);
        icon.setVisibility(View.GONE);
        banner.addView(icon, new LinearLayout.LayoutParams((int) (32 * dp), (int) (32 * dp)));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        texts.addView(title);
        texts.addView(text);
        banner.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        banner.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(v);
            remove(banner);
        });
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    /** Removes the banner currently shown, if any. */
    public static void hide() {
        remove(current.get());
    }

    private static void remove(View view) {
        if (view == null) return;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        if (current.get() == view) current = new WeakReference<>(null);
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        banner.setBackgroundColor(activity.getResources().getColor(colorRes, activity.getTheme()));
        return this;
    }

    public Alerter setTitle(CharSequence value) {
        title.setText(value);
        return this;
    }

    public Alerter setText(CharSequence value) {
        text.setText(value);
        return this;
    }

    public Alerter setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setDuration(long millis) {
        duration = millis;
        return this;
    }

    public Alerter enableInfiniteDuration(boolean infinite) {
        this.infinite = infinite;
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    /** Adds the banner on top of the activity's decor view, replacing the one shown before. */
    public Alerter show() {
        Runnable add = () -> {
            if (activity.isFinishing()) return;
            hide();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // The banner appears and is removed at once, unlike the library, which slides it in
            // from the top and out again.
            decor.addView(banner, lp);
            current = new WeakReference<>(banner);
            if (!infinite) HANDLER.postDelayed(() -> remove(banner), duration);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) add.run();
        else HANDLER.post(add);
        return this;
    }
}
