/*
 * KeyValue is a serializable pair of strings, and setPair replaces key and value together.
 */
package com.obvetro.loc.model;

import java.io.Serializable;

public final class KeyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public String key;
    public String value;

    public final void setPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
