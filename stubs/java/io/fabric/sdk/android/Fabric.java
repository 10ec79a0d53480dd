// Stand-in for the Fabric library (not served here): keeps the kits it was started with; no reporting service.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static volatile Fabric instance;
    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    /** The first call keeps its kits; later calls return the same instance. */
    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (instance == null) instance = new Fabric(kits);
            return instance;
        }
    }

    public List<Kit> getKits() {
        return kits;
    }
}
