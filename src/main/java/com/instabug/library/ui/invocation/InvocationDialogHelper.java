package com.instabug.library.ui.invocation;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.R;
import com.instabug.library.core.plugin.PluginPromptOption;
import com.instabug.library.invocation.InvocationManager;
import com.instabug.library.invocation.invocationdialog.InstabugDialogActivity;
import com.instabug.library.invocation.invocationdialog.InstabugDialogItem;
import com.instabug.library.invocation.invocationdialog.InstabugDialogSpecialItem;
import com.instabug.library.util.LocaleUtils;
import com.instabug.library.util.PlaceHolderUtils;

import java.util.ArrayList;

/**
 * Helper class for showing the invocation dialog
 */
public class InvocationDialogHelper {

    /**
     * This is a lazy singleton without synchronization. The constructor is public, so other
     * instances can still be created.
     */
    public static InvocationDialogHelper instance;

    public static InvocationDialogHelper getInstance() {
        if (instance == null) {
            instance = new InvocationDialogHelper();
        }
        return instance;
    }

    public InvocationDialogHelper() {
    }

    public final String getDialogTitle(Context context) {
        return PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.INVOCATION_HEADER,
                LocaleUtils.getLocaleStringResource(Instabug.getLocale(context),
                        R.string.instabug_str_invocation_dialog_title, context));
    }

    //Convert plugin options to dialog items
    public final ArrayList<InstabugDialogItem> toDialogItems(ArrayList<PluginPromptOption> options) {

        ArrayList<InstabugDialogItem> dialogItems = new ArrayList<>();

        // A null option list is treated as empty, so the result is never null, only possibly
        // empty. Top-level items get a null parent.
        int optionsNumber = options != null ? options.size() : 0;
        for (int index = 0; index < optionsNumber; index++) {
            dialogItems.add(toDialogItem(options.get(index), null));
        }

        return dialogItems;
    }

    public final ArrayList<InstabugDialogItem> toDialogItemsWithParent(ArrayList<PluginPromptOption> options,
                                                                       InstabugDialogItem parent) {
        ArrayList<InstabugDialogItem> dialogItems = new ArrayList<>();

        // This works like toDialogItems, but every produced item records the given parent.
        int optionsNumber = options != null ? options.size() : 0;
        for (int index = 0; index < optionsNumber; index++) {
            dialogItems.add(toDialogItem(options.get(index), parent));
        }
        return dialogItems;
    }

    /**
     * Converts the available plugin options to a list of dialog items
     *
     * @return the list of dialog items
     */
    public final ArrayList<InstabugDialogItem> getAvailableDialogItems() {
        //create dialog options
        ArrayList<PluginPromptOption> availableOptions = InvocationManager.getInstance()
                .getAvailablePromptOptions();
        // If no prompt options are available, this returns an empty list, not null.
        return toDialogItems(availableOptions);
    }

    /**
     * Shows the invocation dialog with the available options
     *
     * @param activity      An activity
     * @param invocationUri Invocation uri, or null if invoked from SDK
     */
    public void startDialog(Activity activity, Uri invocationUri) {
        // The items are rebuilt from the current prompt options on every call, so the dialog
        // reflects what is available at the time it opens.
        activity.startActivity(InstabugDialogActivity
                .getIntent(activity,
                        getDialogTitle(activity),
                        invocationUri,
                        getAvailableDialogItems(),
                        false));
    }

    /**
     * Shows the invocation dialog with the provided list of dialog items
     *
     * @param activity      An activity
     * @param invocationUri Invocation uri, or null if invoked from SDK
     * @param title         the dialog title
     * @param options       the list of dialog items to be included
     */
    public void startDialogWithItems(Activity activity,
                                     Uri invocationUri,
                                     String title,
                                     ArrayList<InstabugDialogItem> options) {
        // The given items and title are passed through unchanged. No plugin options are read here.
        activity.startActivity(InstabugDialogActivity.getIntent(activity,
                title,
                invocationUri,
                options,
                false));
    }

    /**
     * Converts plugin option to a dialog item
     *
     * @param option the plugin's option
     * @param parent the option's parent, or null if there's no parent
     * @return the dialog item
     */
    public InstabugDialogItem toDialogItem(PluginPromptOption option, InstabugDialogItem parent) {
        InstabugDialogItem dialogItem;
        // An order of -1 marks a special item. Only that case creates an
        // InstabugDialogSpecialItem, and it always keeps order -1.
        if (option.getOrder() == -1) {
            dialogItem = new InstabugDialogSpecialItem();
            dialogItem.setOrder(-1);
        } else {
            dialogItem = new InstabugDialogItem();
            dialogItem.setOrder(option.getOrder());
        }
        dialogItem.setResDrawable(option.getIcon());
        dialogItem.setTitle(option.getTitle());
        dialogItem.setDescription(option.getDescription());
        dialogItem.setBadge(option.getNotificationCount());
        dialogItem.setInitialScreenshotRequired(option.isInitialScreenshotRequired());
        // The parent is set before the sub-items are built. Those sub-items point back to this
        // item, so recursion depth follows how deeply the sub-options are nested.
        dialogItem.setParent(parent);
        // Null sub-options produce an empty sub-item list.
        dialogItem.setSubItems(toDialogItemsWithParent(option.getSubOptions(), dialogItem));
        return dialogItem;
    }
}
