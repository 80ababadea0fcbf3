// Stand-in for the Fabric SDK entry point (not served here): with() accepts the kits and
// does nothing, since crash reporting isn't available.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return null;
    }
}
