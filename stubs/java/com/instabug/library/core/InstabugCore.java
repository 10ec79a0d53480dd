// Stand-in for the Instabug SDK (not served here): experimental features, all off unless added to experimentalFeatures.
package com.instabug.library.core;

import com.instabug.library.Feature;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class InstabugCore {
    public static final Set<Feature> experimentalFeatures = new CopyOnWriteArraySet<>();

    public static boolean isExperimentalFeatureAvailable(Feature feature) {
        return experimentalFeatures.contains(feature);
    }
}
