// Stand-in for the ChatMessageView library (not served here): a chat bubble (sender, text, left or right side).
package com.github.bassaer.chatmessageview.model;

public class Message extends SortableMessage {
    /** Asked by MessageView whether to offer "load earlier messages", and told when it is tapped. */
    public interface OnLoadEarlierMessagesListener {
        void onLoadEarlierMessagesClick(int totalItems);

        boolean shouldShowLoadEarlier();
    }

    private final ChatUser user;
    private final boolean usernameVisible;
    private final boolean right;
    private final String text;

    private Message(ChatUser user, boolean usernameVisible, boolean right, String text) {
        this.user = user;
        this.usernameVisible = usernameVisible;
        this.right = right;
        this.text = text;
    }

    public ChatUser getUser() {
        return user;
    }

    public boolean isUsernameVisible() {
        return usernameVisible;
    }

    public boolean isRight() {
        return right;
    }

    public String getText() {
        return text;
    }

    public static class Builder {
        private ChatUser user;
        private boolean usernameVisible = true;
        private boolean right;
        private String text = "";

        public Builder setUser(ChatUser user) {
            this.user = user;
            return this;
        }

        public Builder setUsernameVisibility(boolean visible) {
            this.usernameVisible = visible;
            return this;
        }

        public Builder setRight(boolean right) {
            this.right = right;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Message build() {
            return new Message(user, usernameVisible, right, text);
        }
    }
}
