package com.obvetro.loc.util.step;

/**
 * One day of the step table in MessageDatabase.
 */
public final class TodayStepData {
    /** The day, yyyy-MM-dd (column "today"). */
    public String today;
    /** When the row was last written, in ms (column "date"). */
    public long updateTime;
    /** The steps counted on that day (column "step"). */
    public long step;
}
