// Stand-in for the Instabug SDK (not served here): one option a plugin offers in the invocation prompt.
package com.instabug.library.core.plugin;

import java.util.ArrayList;

public class PluginPromptOption {
    private final int order;
    private final int icon;
    private final String title;
    private final String description;
    private final int notificationCount;
    private final boolean initialScreenshotRequired;
    private final ArrayList<PluginPromptOption> subOptions;

    public PluginPromptOption(int order, int icon, String title, String description, int notificationCount,
                              boolean initialScreenshotRequired, ArrayList<PluginPromptOption> subOptions) {
        this.order = order;
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.notificationCount = notificationCount;
        this.initialScreenshotRequired = initialScreenshotRequired;
        this.subOptions = subOptions;
    }

    public int getOrder() { return order; }
    public int getIcon() { return icon; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public int getNotificationCount() { return notificationCount; }
    public boolean isInitialScreenshotRequired() { return initialScreenshotRequired; }
    /** May be null. */
    public ArrayList<PluginPromptOption> getSubOptions() { return subOptions; }
}
