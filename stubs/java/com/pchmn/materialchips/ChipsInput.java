// Stand-in for the material-chips-input library (not served here): a text box with a filterable suggestion list; tapped suggestions become chips.
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChipsInput extends LinearLayout {
    private static final int MAX_SUGGESTIONS = 8;

    private final LinearLayout chipsRow;
    private final EditText editText;
    private final LinearLayout suggestions;
    private final List<ChipInterface> filterableList = new ArrayList<>();
    private final List<ChipInterface> selected = new ArrayList<>();
    private final float dp;
    private String filter = "";

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        // The attributes go only to LinearLayout; this stub does not read the library's own
        // ChipsInput attributes, such as its hint and chip options.
        super(context, attrs);
        setOrientation(VERTICAL);
        dp = context.getResources().getDisplayMetrics().density;
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        chipsRow = new LinearLayout(context);
        chipsRow.setOrientation(HORIZONTAL);
        scroll.addView(chipsRow);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        suggestions = new LinearLayout(context);
        suggestions.setOrientation(VERTICAL);
        suggestions.setVisibility(GONE);
        addView(suggestions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter = s.toString().trim().toLowerCase(Locale.ROOT);
                buildSuggestions();
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public List<? extends ChipInterface> getSelectedChipList() {
        return new ArrayList<>(selected);
    }

    /** Replaces the suggestions; all of them are listed until the text changes again. */
    public void setFilterableList(List<? extends ChipInterface> list) {
        filterableList.clear();
        filterableList.addAll(list);
        filter = "";
        buildSuggestions();
    }

    public void displayListView() {
        suggestions.setVisibility(VISIBLE);
    }

    public void hideListView() {
        suggestions.setVisibility(GONE);
    }

    private int px(int value) {
        return (int) (value * dp);
    }

    private void buildSuggestions() {
        suggestions.removeAllViews();
        int shown = 0;
        for (ChipInterface chip : filterableList) {
            if (shown == MAX_SUGGESTIONS) break;
            if (isSelected(chip)) continue;
            String label = chip.getLabel() == null ? "" : chip.getLabel();
            if (!filter.isEmpty() && !label.toLowerCase(Locale.ROOT).contains(filter)) continue;
            TextView row = new TextView(getContext());
            // Rows show only the label and info. The avatar from getAvatarUri or getAvatarDrawable
            // is never shown here, unlike the library, which can show it in chips and in list
            // rows.
            row.setText(chip.getInfo() == null || chip.getInfo().isEmpty() ? label : label + "\n" + chip.getInfo());
            row.setPadding(px(12), px(8), px(12), px(8));
            row.setOnClickListener(v -> select(chip));
            suggestions.addView(row);
            shown++;
        }
    }

    private boolean isSelected(ChipInterface chip) {
        for (ChipInterface c : selected) {
            if (c.getId() != null && c.getId().equals(chip.getId())) return true;
        }
        return false;
    }

    private void select(ChipInterface chip) {
        // No listener is told about the new chip, since this stub has none, unlike the library's
        // ChipsListener with onChipAdded.
        selected.add(chip);
        TextView view = new TextView(getContext());
        view.setText(chip.getLabel() + "  \u00d7");
        view.setTextColor(Color.WHITE);
        view.setPadding(px(10), px(4), px(10), px(4));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(px(14));
        background.setColor(0xFF757575);
        view.setBackground(background);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = px(4);
        // Tapping a chip removes it again.
        view.setOnClickListener(v -> {
            selected.remove(chip);
            chipsRow.removeView(v);
            buildSuggestions();
        });
        chipsRow.addView(view, lp);
        editText.setText("");
        hideListView();
    }
}
