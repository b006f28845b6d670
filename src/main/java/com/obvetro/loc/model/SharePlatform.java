/*
 * SharePlatform describes a share target by name, level and priority and sorts by priority alone,
 * lowest first. For example, priorities 1 and 3 give -1, and equal priorities compare as 0
 * whatever the names or levels.
 */
package com.obvetro.loc.model;

public final class SharePlatform implements Comparable {

    public String name = "";
    public int level = 0;
    public int priority = 0;

    @Override
    public final int compareTo(Object object) {
        // An argument that is not a SharePlatform makes this cast throw ClassCastException.
        final SharePlatform another = (SharePlatform) object;
        if (priority < another.priority) {
            return -1;
        }
        if (priority > another.priority) {
            return 1;
        }
        return 0;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("SharePlatform ");
        sb.append("[name=").append(name);
        sb.append(", priority=").append(priority);
        sb.append("]");
        return sb.toString();
    }

}
