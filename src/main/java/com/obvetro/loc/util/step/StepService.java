/*
 * Runs as a sticky foreground service that sends every step-counter reading through countSteps.
 * countSteps keeps the counted day, the last raw sensor value and the day's count in
 * AppPreferences, and writes the day's row through save. The static helpers read the same
 * preferences and table, so other code can read today's count without binding; StepBinder returns
 * the same value to bound clients. Preferences hold the live state. The table lags behind by up to
 * SAVE_INTERVAL, except that a day change and onDestroy flush it at once.
 */
package com.obvetro.loc.util.step;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.NotificationHelper;

import java.util.Date;

/**
 * Counts today's steps from the step-counter sensor. The sensor gives the steps since boot; the
 * service adds what it walked since the last reading to the day it is counting (KEY_STR_STEP_TODAY),
 * starts again from 0 when the day changes, and keeps each day's count in the step table. The
 * running total of all days is the stored days plus getStepOffset() minus getStepBase(): today's
 * live count in place of today's stored row, which is written at most once a minute.
 */
public class StepService extends Service implements SensorEventListener {
    /**
     * Minimum gap in ms between table writes within one day; a day change writes regardless.
     */
    private static final long SAVE_INTERVAL = 60 * 1000;

    private final StepBinder binder = new StepBinder();
    private SensorManager sensorManager;
    /**
     * Time of the last save in ms. It starts at 0, so the first reading after onCreate always
     * writes.
     */
    private long lastSaved;

    public final class StepBinder extends Binder {
        /** Today's steps so far. */
        public int getCurrentSteps() {
            return todaySteps(System.currentTimeMillis());
        }

        public StepService getService() {
            return StepService.this;
        }
    }

    /** Today's live step count. */
    public static long getStepOffset() {
        return todaySteps(System.currentTimeMillis());
    }

    /** Today's steps as the step table holds them (0 without a row for today). */
    public static long getStepBase(Context context) {
        // A fresh database is opened for each call and closed before returning, so nothing stays
        // open between calls.
        MessageDatabase db = new MessageDatabase(context);
        db.open();
        TodayStepData today = db.getTodayStep();
        db.close();
        return today == null ? 0 : today.step;
    }

    /** The count kept for the day of now; a day with no reading yet has 0. */
    static int todaySteps(long now) {
        AppPreferences prefs = AppPreferences.getInstance();
        // Comparing the stored day with the day of now makes a count left from an earlier day read
        // as 0. This holds until the first reading of the new day rewrites the keys.
        return dayOf(now).equals(prefs.getString("KEY_STR_STEP_TODAY")) ? prefs.getInt("KEY_INT_CURRENT_STEP") : 0;
    }

    private static String dayOf(long time) {
        // Writing and comparing both use this one pattern, so the string match in todaySteps is
        // exact.
        return DateUtil.getDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.getInstance();
        // NotificationHelper.getInstance runs first, before the foreground notification is built
        // from it.
        startForeground(100, NotificationHelper.buildForegroundNotification());
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Without a step-counter sensor no listener is registered, and the stored counts stay as
        // they are.
        if (counter != null) {
            sensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // registers the listener again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        AppPreferences prefs = AppPreferences.getInstance();
        // Flushes the live count for the counted day, so the table catches up with readings from
        // the last minute that were not yet written. It is skipped when no reading has ever been
        // counted.
        if (!TextUtils.isEmpty(prefs.getString("KEY_STR_STEP_TODAY"))) {
            save(prefs.getString("KEY_STR_STEP_TODAY"), prefs.getInt("KEY_INT_CURRENT_STEP"), System.currentTimeMillis());
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The step counter reports steps since boot as a float in values[0]; the cast drops the
        // fraction.
        countSteps((int) event.values[0], System.currentTimeMillis());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Adds the steps since the last reading. The first reading ever only sets the starting point; a
     * reading below the last one means the device restarted, so all of it is new. On a new day the
     * old day's final count is stored and the count starts from the new steps.
     */
    void countSteps(int sensorValue, long now) {
        AppPreferences prefs = AppPreferences.getInstance();
        String countedDay = prefs.getString("KEY_STR_STEP_TODAY");
        int last = prefs.getInt("KEY_INT_LAST_SENSOR_STEP");
        int steps = prefs.getInt("KEY_INT_CURRENT_STEP");
        // Example: last 5000 and a reading of 5120 give 120 walked. After a restart a reading of
        // 30 is below 5000, so all 30 count. With no counted day yet, walked is 0 and the reading
        // only sets the starting point.
        int walked = TextUtils.isEmpty(countedDay) ? 0 : (sensorValue < last ? sensorValue : sensorValue - last);

        String day = dayOf(now);
        boolean newDay = !day.equals(countedDay);
        // The old day's final count is saved before steps resets to 0. Steps walked since the last
        // reading before midnight therefore go to the new day.
        if (newDay) {
            if (!TextUtils.isEmpty(countedDay)) {
                save(countedDay, steps, now);
            }
            steps = 0;
        }
        steps += walked;
        // All three keys are rewritten on every reading, so the next call measures from this
        // sensor value.
        prefs.putString("KEY_STR_STEP_TODAY", day);
        prefs.putInt("KEY_INT_LAST_SENSOR_STEP", sensorValue);
        prefs.putInt("KEY_INT_CURRENT_STEP", steps);
        // A new day forces a write so that its row exists at once. Otherwise at most one write per
        // SAVE_INTERVAL: with readings 20 s apart, the ones at 0 s and 60 s write.
        if (newDay || now - lastSaved >= SAVE_INTERVAL) {
            save(day, steps, now);
        }
    }

    private void save(String day, int steps, long now) {
        TodayStepData data = new TodayStepData();
        data.today = day;
        data.updateTime = now;
        data.step = steps;
        MessageDatabase db = new MessageDatabase(this);
        db.open();
        // Updates first and inserts only when updateStep returns false, so repeated saves for one
        // day go to the same row.
        if (!db.updateStep(data)) {
            db.insertStep(data);
        }
        db.close();
        // Every save moves lastSaved forward, including the old day's flush, so the interval
        // always counts from the latest write.
        lastSaved = now;
    }
}
