// Stand-in for the Instabug SDK (not served here): its string resource ids, pointing at the app's copies of the strings.
package com.instabug.library;

public final class R {

    public static final class string {
        public static final int instabug_str_invocation_dialog_title =
                com.synoria.datemyfriend.R.string.instabug_str_invocation_dialog_title;
    }
}
