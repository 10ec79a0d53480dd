// Stand-in for the Instabug SDK (not served here): the keys of texts an app may replace.
package com.instabug.library;

public class InstabugCustomTextPlaceHolder {

    public enum Key {
        INVOCATION_HEADER
    }
}
