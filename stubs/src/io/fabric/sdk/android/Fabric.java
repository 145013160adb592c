/*
 * Stand-in for Fabric (not served by any registry here): with() starts none of its kits.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
