// Stand-in for the Fabric library (not served here): base of a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
