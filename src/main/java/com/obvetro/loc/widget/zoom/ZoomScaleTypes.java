/*
 * Holds the fit modes PhotoView switches on; CENTER_INSIDE is the only one and the default.
 */
package com.obvetro.loc.widget.zoom;

/**
 * How PhotoView fits its image before any zoom.
 */
public final class ZoomScaleTypes {
    public enum ScaleMode {
        /** Centred, shrunk to fit the view when larger, never enlarged. */
        CENTER_INSIDE,
    }
}
