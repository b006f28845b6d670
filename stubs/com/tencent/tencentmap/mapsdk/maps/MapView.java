// Stand-in for the Tencent map SDK's MapView (the real one renders through a native engine that can't
// load on the JVM): a plain View, inflatable from layouts, whose getMap() keeps what the code puts on it.
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;

public class MapView extends View {
    private TencentMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // As with the SDK, bitmap descriptors can be made once a map has been created.
        BitmapDescriptorFactory.setContext(context);
    }

    public TencentMap getMap() {
        if (map == null) {
            map = new TencentMap(this);
        }
        return map;
    }

    // Nothing is rendered, so the lifecycle calls have no engine to start, pause or free.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
