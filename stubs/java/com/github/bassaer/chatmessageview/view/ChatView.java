// Stand-in for the ChatMessageView library (not served here): a message list above an input row (text box + send button).
package com.github.bassaer.chatmessageview.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.github.bassaer.chatmessageview.model.ChatActivityMessage;
import com.github.bassaer.chatmessageview.model.Message;

public class ChatView extends LinearLayout {
    private final MessageView messageView;
    private final EditText inputBox;
    private final Button sendButton;
    private boolean sendEnabled = true;
    private boolean autoHidingKeyboard = true;
    private View.OnClickListener sendListener;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        messageView = new MessageView(context);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputBox = new EditText(context);
        inputBox.setId(com.synoria.datemyfriend.R.id.inputBox);
        inputBox.setHint("Type a message");
        sendButton = new Button(context);
        sendButton.setText("Send");
        inputRow.addView(inputBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        inputRow.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        inputBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        sendButton.setOnClickListener(v -> {
            if (autoHidingKeyboard) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
            if (sendListener != null) sendListener.onClick(v);
        });
        updateSendButton();
    }

    private void updateSendButton() {
        sendButton.setEnabled(sendEnabled && inputBox.getText().length() > 0);
    }

    public MessageView getMessageView() {
        return messageView;
    }

    public void setOnClickSendButtonListener(View.OnClickListener listener) {
        sendListener = listener;
    }

    public String getInputText() {
        return inputBox.getText().toString();
    }

    public void setInputText(String text) {
        inputBox.setText(text);
    }

    public void setEnableSendButton(boolean enable) {
        sendEnabled = enable;
        updateSendButton();
    }

    public void setAutoHidingKeyboard(boolean autoHiding) {
        autoHidingKeyboard = autoHiding;
    }

    public void setRightBubbleColor(int color) {
        messageView.rightBubbleColor = color;
        messageView.refresh();
    }

    public void setLeftBubbleColor(int color) {
        messageView.leftBubbleColor = color;
        messageView.refresh();
    }

    public void setRightMessageTextColor(int color) {
        messageView.rightTextColor = color;
        messageView.refresh();
    }

    public void setLeftMessageTextColor(int color) {
        messageView.leftTextColor = color;
        messageView.refresh();
    }

    /** Adds a chat bubble at the end of the list. */
    public void send(Message message) {
        messageView.add(message);
        messageView.scrollToEnd();
    }

    /** Adds a centred status line at the end of the list. */
    public void showChatActivityMessage(ChatActivityMessage message) {
        messageView.add(message);
        messageView.scrollToEnd();
    }
}
