// Stand-in for the ChatMessageView library (not served here): common type of the rows a MessageView lists.
package com.github.bassaer.chatmessageview.model;

public abstract class SortableMessage {
}
