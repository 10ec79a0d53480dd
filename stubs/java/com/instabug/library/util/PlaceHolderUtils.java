// Stand-in for the Instabug SDK (not served here): custom texts; the app sets none, so each key gives its fallback.
package com.instabug.library.util;

import com.instabug.library.InstabugCustomTextPlaceHolder;

public class PlaceHolderUtils {

    public static String getPlaceHolder(InstabugCustomTextPlaceHolder.Key key, String fallback) {
        return fallback;
    }
}
