// Stand-in for the Tencent map SDK's Marker: a marker kept on a stand-in TencentMap (nothing is drawn).
package com.tencent.tencentmap.mapsdk.maps.model;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;

public final class Marker {
    private final TencentMap map;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;
    private float rotation;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 1f;
    private int infoWindowOffsetX;
    private int infoWindowOffsetY;
    private View infoWindow;
    private boolean infoWindowShown;

    public Marker(TencentMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
    }

    public void remove() {
        map.getMarkers().remove(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * The anchor and the offset are only stored and nothing in this stub reads them, unlike the
     * SDK, which places the shown info window by them.
     */
    public void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
    }

    public void setInfoWindowOffset(int x, int y) {
        infoWindowOffsetX = x;
        infoWindowOffsetY = y;
    }

    /** Builds the info window through the map's InfoWindowAdapter, as the SDK does when it shows one. */
    public void showInfoWindow() {
        if (!map.isMultipleInfowindowEnabled()) {
            for (Marker other : map.getMarkers()) {
                other.infoWindowShown = false;
            }
        }
        TencentMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindow = adapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = adapter.getInfoContents(this);
            }
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The view the InfoWindowAdapter gave for this marker, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
