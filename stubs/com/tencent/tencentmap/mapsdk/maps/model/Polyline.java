// Stand-in for the Tencent map SDK's Polyline: a line kept on a stand-in TencentMap (nothing is drawn).
package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final TencentMap map;
    private final List<LatLng> points;
    private final float width;

    public Polyline(TencentMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
    }

    public void remove() {
        map.getPolylines().remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }
}
