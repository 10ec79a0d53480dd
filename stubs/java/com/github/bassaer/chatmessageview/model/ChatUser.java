// Stand-in for the ChatMessageView library (not served here): the sender of a chat message.
package com.github.bassaer.chatmessageview.model;

import android.graphics.Bitmap;

public class ChatUser {
    private final int id;
    private final String name;
    private final Bitmap icon;

    public ChatUser(int id, String name, Bitmap icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
