// Stand-in for the ChatMessageView library (not served here): the scrolling list of chat bubbles and status lines.
package com.github.bassaer.chatmessageview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.bassaer.chatmessageview.model.ChatActivityMessage;
import com.github.bassaer.chatmessageview.model.Message;
import com.github.bassaer.chatmessageview.model.SortableMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageView extends ListView {
    private final List<SortableMessage> messages = new ArrayList<>();
    private final TextView loadEarlier;
    private final float dp;
    private Message.OnLoadEarlierMessagesListener loadEarlierListener;
    int rightBubbleColor = 0xFF4CAF50;
    int leftBubbleColor = 0xFF9E9E9E;
    int rightTextColor = Color.WHITE;
    int leftTextColor = Color.WHITE;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Builds a new row on every call and ignores convertView, so no row is ever recycled,
        // unlike the library's own adapter, which reuses convertView for its rows.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rowFor(messages.get(position));
        }
    };

    public MessageView(Context context) {
        this(context, null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        setDivider(null);
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
        FrameLayout header = new FrameLayout(context);
        loadEarlier = new TextView(context);
        loadEarlier.setText("Load earlier messages");
        loadEarlier.setGravity(Gravity.CENTER);
        loadEarlier.setPadding(0, px(8), 0, px(8));
        loadEarlier.setVisibility(GONE);
        loadEarlier.setOnClickListener(v -> {
            if (loadEarlierListener != null) loadEarlierListener.onLoadEarlierMessagesClick(messages.size());
        });
        header.addView(loadEarlier, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);
        setAdapter(adapter);
    }

    public void setOnLoadEarlierMessagesListener(Message.OnLoadEarlierMessagesListener listener) {
        loadEarlierListener = listener;
        refresh();
    }

    public void setMessages(List<SortableMessage> list) {
        messages.clear();
        messages.addAll(list);
        refresh();
    }

    public void removeAll() {
        messages.clear();
        refresh();
    }

    void add(SortableMessage message) {
        messages.add(message);
        refresh();
    }

    public void scrollToEnd() {
        post(() -> setSelection(getCount() - 1));
    }

    void refresh() {
        boolean show = loadEarlierListener != null && loadEarlierListener.shouldShowLoadEarlier();
        loadEarlier.setVisibility(show ? VISIBLE : GONE);
        adapter.notifyDataSetChanged();
    }

    private int px(int value) {
        return (int) (value * dp);
    }

    private View rowFor(SortableMessage item) {
        if (item instanceof ChatActivityMessage) {
            TextView line = new TextView(getContext());
            line.setText(((ChatActivityMessage) item).getMessage());
            line.setGravity(Gravity.CENTER);
            line.setTextColor(Color.GRAY);
            line.setPadding(px(16), px(6), px(16), px(6));
            return line;
        }
        Message message = (Message) item;
        boolean right = message.isRight();
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(right ? Gravity.END : Gravity.START);
        row.setPadding(px(8), px(4), px(8), px(4));
        if (!right && message.getUser() != null && message.getUser().getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageBitmap(message.getUser().getIcon());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(36), px(36));
            lp.rightMargin = px(6);
            row.addView(icon, lp);
        }
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(right ? Gravity.END : Gravity.START);
        if (message.isUsernameVisible() && message.getUser() != null) {
            TextView name = new TextView(getContext());
            name.setText(message.getUser().getName());
            name.setTextColor(Color.GRAY);
            column.addView(name);
        }
        TextView bubble = new TextView(getContext());
        bubble.setText(message.getText());
        bubble.setTextColor(right ? rightTextColor : leftTextColor);
        bubble.setPadding(px(12), px(8), px(12), px(8));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(px(16));
        background.setColor(right ? rightBubbleColor : leftBubbleColor);
        bubble.setBackground(background);
        column.addView(bubble);
        row.addView(column, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
