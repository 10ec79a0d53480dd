// Stand-in for the AndroidTagView library (not served here): one tag (rounded text) of a TagContainerLayout.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Padding, corner and colours are fixed here; the library's tag views take their style
        // from the container's settings.
        float dp = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(16 * dp);
        background.setColor(0x22000000);
        background.setStroke((int) dp, 0x55000000);
        setBackground(background);
    }

    public int getTagTextColor() {
        return getCurrentTextColor();
    }

    public void setTagTextColor(int color) {
        setTextColor(color);
    }
}
