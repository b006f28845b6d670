/*
 * Receives the new item index, not the number shown.
 */
package com.obvetro.loc.widget.wheel;

/**
 * Told when the current item of a WheelView changes.
 */
public interface OnWheelChangedListener {
    void onChanged(int newValue);
}
