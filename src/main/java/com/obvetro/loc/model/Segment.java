/*
 * Segment is a serializable group of key-value pairs with a position and a selected flag; pairs
 * starts as an empty list so callers can add to it at once.
 */
package com.obvetro.loc.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Segment implements Serializable {

    private static final long serialVersionUID = 1L;

    public int position;
    public List<KeyValue> pairs;
    public boolean selected;

    public Segment() {
        pairs = new ArrayList<KeyValue>();
    }

}
