// Stand-in for the ChatMessageView library (not served here): a centred status line in the chat (e.g. "X joined").
package com.github.bassaer.chatmessageview.model;

public class ChatActivityMessage extends SortableMessage {
    private final String message;

    private ChatActivityMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private String message = "";

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ChatActivityMessage build() {
            return new ChatActivityMessage(message);
        }
    }
}
