/*
 * Label holds a single public label string and has no behaviour.
 */
package com.obvetro.loc.model;

public final class Label {
    public String label;
}
