// Stand-in for the Tencent map SDK's Circle: a circle kept on a stand-in TencentMap (nothing is drawn).
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * Copies its options at creation; afterwards the centre, radius and fill colour can change, but
 * the stroke width cannot.
 */
public final class Circle {
    private LatLng center;
    private double radius;
    private int fillColor;
    private final float strokeWidth;

    public Circle(CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
        fillColor = options.getFillColor();
        strokeWidth = options.getStrokeWidth();
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
