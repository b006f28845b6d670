/*
 * Trace is one location report parsed from a JSON object, holding its time, coordinates, battery,
 * step count, speed and network text. fromJson stamps receivedTime with the local clock before
 * reading the fields. isRecent compares those two times, so it only means something after fromJson
 * has run. compareTo orders traces newest first by traceTime.
 */
package com.obvetro.loc.model;

import android.text.TextUtils;

import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class Trace implements Comparable {

    public static final class Mode {
        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;

        private static final int[] MODES = {
                MODE_ONE,
                MODE_TWO,
        };

        protected Mode() { }
    }

    public long traceTime;
    public String locationDesc;

    public int todayMovingSteps;
    public double battery;
    public double curSpeed;

    public String networkDesc;

    public String provider;
    public long receivedTime;
    /**
     * -1 marks coordinates not yet read, and they keep that value when the JSON has no gis text.
     */
    public double lat = -1;
    public double lon = -1;
    public int sourceType;


    // Newest trace first
    @Override
    public final int compareTo(Object o) {
        final Trace another = (Trace) o;
        // Example: trace times 200 and 100 give a positive difference and so -1, which sorts the
        // later trace first.
        if (traceTime - another.traceTime > 0) {
            return -1;
        }
        if (traceTime - another.traceTime < 0) {
            return 1;
        }
        return 0;
    }

    public final void fromJson(JSONObject jsonObject) throws LocException {
        try {
            receivedTime = System.currentTimeMillis();
            traceTime = jsonObject.optLong("traceTime");
            String gis = jsonObject.optString("gis");
            if (!TextUtils.isEmpty(gis)) {
                // gis is split on single spaces with longitude first, so "116.4 39.9" gives lon
                // 116.4 and lat 39.9. Fewer than two tokens, or a token that is not a number,
                // throws and is reported as LocException.
                String[] location = gis.split(" ");
                lon = Double.valueOf(location[0]);
                lat = Double.valueOf(location[1]);
            }
            locationDesc = jsonObject.optString("locationDesc");
            // Missing battery, step and speed values become -1, while missing text fields become
            // empty strings from optString.
            battery = jsonObject.optDouble("battery", -1.0D);
            todayMovingSteps = jsonObject.optInt("todayMovingSteps", -1);
            curSpeed = jsonObject.optDouble("curSpeed", -1.0D);
            networkDesc = jsonObject.optString("networkDesc");
        } catch (Exception e) {
            e.printStackTrace();
            LocateApi.getInstance();
            String errorMessage = LocateApi.getErrorMessage(e, "");
            throw new LocException(errorMessage);
        }
    }

    public final String getFormattedTime() {
        SimpleDateFormat formatter = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(traceTime));
    }

    public final boolean isRecent() {
        // True when the trace is at most 180000 ms (3 minutes) older than its receipt: 150000 ms
        // apart is recent, 200000 ms is not. A trace time later than receipt also counts as
        // recent.
        return ((receivedTime - traceTime) <= (3 * 60 * 1000));
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("Trace{");
        sb.append("lat=").append(lat);
        sb.append(", lon=").append(lon);
        sb.append('}');
        return sb.toString();
    }

}
