// Host adaptation, not part of the app: Fresco (served) decodes each image into a bitmap from its pool, handed
// in as inBitmap, and refuses any other bitmap, as Android reuses inBitmap. Robolectric's legacy graphics (the
// only graphics on every machine) ignore inBitmap; this decode copies the picture into it. The chat tests,
// whose screens fetch the avatars through Fresco's pipeline, install it.
package com.synoria.datemyfriend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class FrescoBitmapReuseShadow extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        Bitmap into = opts == null ? null : opts.inBitmap;
        if (decoded == null || into == null || opts.inJustDecodeBounds) return decoded;
        int w = decoded.getWidth(), h = decoded.getHeight();
        int[] pixels = new int[w * h];
        decoded.getPixels(pixels, 0, w, 0, 0, w, h);
        into.reconfigure(w, h, decoded.getConfig());
        into.setPixels(pixels, 0, w, 0, 0, w, h);
        return into;
    }
}
