// Stand-in for the Tencent map SDK's PolylineOptions: holds a line's points and how it is drawn.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    /**
     * Only stored: no getter gives these six, and Polyline takes just points and width, unlike the
     * SDK, which draws the line with them.
     */
    private boolean lineCap;
    private int[] colors;
    private int[] colorIndexes;
    private float width;
    private boolean arrow;
    private int arrowSpacing;
    private BitmapDescriptor arrowTexture;

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public PolylineOptions lineCap(boolean lineCap) {
        this.lineCap = lineCap;
        return this;
    }

    /** colors[i] is drawn from point indexes[i] on. */
    public PolylineOptions colors(int[] colors, int[] indexes) {
        this.colors = colors;
        colorIndexes = indexes;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions arrow(boolean arrow) {
        this.arrow = arrow;
        return this;
    }

    public PolylineOptions arrowSpacing(int spacing) {
        arrowSpacing = spacing;
        return this;
    }

    public PolylineOptions arrowTexture(BitmapDescriptor texture) {
        arrowTexture = texture;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }
}
