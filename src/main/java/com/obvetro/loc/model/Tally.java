/*
 * Tally holds count and total, both starting at zero, and a timestamp that stays null until set.
 */
package com.obvetro.loc.model;

public final class Tally {

    public Integer count;
    public Integer total;
    public Long timestamp;

    public Tally() {
        count = 0;
        total = 0;
    }

}
