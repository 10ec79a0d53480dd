// Stand-in for the Instabug SDK (not served here): the invocation dialog, shown as its title over the titles of its items.
package com.instabug.library.invocation.invocationdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class InstabugDialogActivity extends Activity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_ITEMS = "items";

    /** The last argument is not used by this stand-in. */
    public static Intent getIntent(Context context, String title, Uri invocationUri,
                                   ArrayList<InstabugDialogItem> items, boolean unused) {
        return new Intent(context, InstabugDialogActivity.class).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URI, invocationUri).putExtra(EXTRA_ITEMS, items);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        addText(list, getIntent().getStringExtra(EXTRA_TITLE));
        // The items are plain text that cannot be tapped; in the SDK's dialog, choosing an item
        // starts that report flow.
        for (InstabugDialogItem item : (ArrayList<InstabugDialogItem>) getIntent().getSerializableExtra(EXTRA_ITEMS)) {
            addText(list, item.title);
        }
        setContentView(list);
    }

    private void addText(LinearLayout list, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        list.addView(view);
    }
}
