/*
 * Feeds StepService.countSteps a series of cumulative sensor readings with timestamps around
 * midnight, then checks the live count through the binder, the per-day rows in MessageDatabase,
 * and the stored step base and offset.
 */
package com.obvetro.loc.util.step;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obvetro.loc.db.MessageDatabase;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Steps from the step-counter sensor, kept per day. */
@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

    @Test
    public void stepsCountPerDayAcrossMidnightAndARestart() {
        StepService service = Robolectric.setupService(StepService.class);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis();

        service.countSteps(5000, midnight - 11 * 60000); // first reading: only the starting point
        service.countSteps(5300, midnight - 60000);      // 300 steps before midnight
        service.countSteps(5500, midnight + 60000);      // 200 after it count for the new day
        service.countSteps(40, midnight + 61000);        // the device restarted: 40 more

        StepService.StepBinder binder = (StepService.StepBinder) service.onBind(new Intent());
        // Today has 200 steps before the restart plus 40 after it, which makes 240.
        assertEquals(240, binder.getCurrentSteps());

        MessageDatabase db = new MessageDatabase(service);
        db.open();
        List<TodayStepData> days = db.getAllSteps();
        db.close();
        // One row for yesterday holding 300 steps, and one for today.
        assertEquals(2, days.size());
        assertEquals(300, days.get(0).step);
        // today's row is written at most once a minute: the live count stands in for it
        long total = days.get(0).step + days.get(1).step + StepService.getStepOffset() - StepService.getStepBase(service);
        assertEquals(540, total);
        // written on leaving
        service.onDestroy();
        // After onDestroy the stored base equals the live count.
        assertEquals(240, StepService.getStepBase(service));
    }
}
