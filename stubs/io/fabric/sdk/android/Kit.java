// Stand-in for io.fabric.sdk.android.Kit (Fabric services, not rebuilt).
package io.fabric.sdk.android;

public abstract class Kit {
}
