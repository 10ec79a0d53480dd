// Stand-in for the Instabug SDK (not served here): one entry of the invocation dialog.
package com.instabug.library.invocation.invocationdialog;

import java.io.Serializable;
import java.util.ArrayList;

public class InstabugDialogItem implements Serializable {
    public int order;
    public int resDrawable;
    public String title;
    public String description;
    public int badge;
    public boolean initialScreenshotRequired;
    public InstabugDialogItem parent;
    public ArrayList<InstabugDialogItem> subItems;

    public void setOrder(int order) { this.order = order; }
    public void setResDrawable(int resDrawable) { this.resDrawable = resDrawable; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setBadge(int badge) { this.badge = badge; }
    public void setInitialScreenshotRequired(boolean required) { this.initialScreenshotRequired = required; }
    public void setParent(InstabugDialogItem parent) { this.parent = parent; }
    public void setSubItems(ArrayList<InstabugDialogItem> subItems) { this.subItems = subItems; }
}
