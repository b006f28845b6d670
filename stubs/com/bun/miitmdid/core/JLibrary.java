// Stand-in for the MSA device-identifier SDK's JLibrary: its native library can't be had here, so
// initialising does nothing.
package com.bun.miitmdid.core;

import android.content.Context;

public final class JLibrary {
    private JLibrary() {
    }

    public static void InitEntry(Context context) {
    }
}
