// Stand-in for the Tencent map SDK's BitmapDescriptorFactory: decodes icons from the app's resources and
// assets with Android's BitmapFactory.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by MapView: like the SDK's, the factory works once a map has been created. */
    public static void setContext(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    private static Context context() {
        if (context == null) {
            throw new IllegalStateException("BitmapDescriptorFactory used before any MapView was created");
        }
        return context;
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(context().getResources(), resId));
    }

    /** A missing or unreadable asset gives a descriptor without a bitmap, as the SDK draws nothing for it. */
    public static BitmapDescriptor fromAsset(String assetName) {
        try (InputStream in = context().getAssets().open(assetName)) {
            return new BitmapDescriptor(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            return new BitmapDescriptor(null);
        }
    }
}
