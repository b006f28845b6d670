package com.obvetro.loc.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.Hashtable;
import java.util.Map;

/**
 * Makes sure location services are on before location starts. When they are off, the system's
 * location settings open for a result; the activity passes that result to handleSettingsResult,
 * and the pending action runs if the user turned location on. Pending actions are kept by request
 * code, as PermissionHelper keeps its callbacks.
 */
public final class LocationSettingsHelper {

    private static Map<Integer, Runnable> pendingActions = new Hashtable<>();
    private static Map<Integer, Activity> pendingActivities = new Hashtable<>();

    private static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Runs onEnabled at once when location is on; otherwise asks the user to turn it on first. */
    public static void requestLocationEnabled(Activity activity, int requestCode, Runnable onEnabled) {
        if (isLocationEnabled(activity)) {
            onEnabled.run();
            return;
        }
        pendingActions.put(requestCode, onEnabled);
        pendingActivities.put(requestCode, activity);
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            pendingActions.remove(requestCode);
            pendingActivities.remove(requestCode);
            AppLogger.logErrorWithThrowable(AppLogger.location, "no location settings screen", e);
        }
    }

    /**
     * Call from onActivityResult: settles the request of this code made by an activity of this class.
     * A request of an earlier instance (the screen was recreated meanwhile) is dropped without its
     * action, which belongs to the destroyed instance; the new instance asks again as it starts.
     */
    public static void handleSettingsResult(Activity activity, int requestCode) {
        Activity requester = pendingActivities.get(requestCode);
        if (requester == null || requester.getClass() != activity.getClass()) {
            return;
        }
        Runnable action = pendingActions.remove(requestCode);
        pendingActivities.remove(requestCode);
        if (requester == activity && action != null && isLocationEnabled(activity)) {
            action.run();
        }
    }
}
