// Stand-in for the Tencent location SDK's TencentLocationManager (the real one needs a native library and
// the device's radios): hands the request on to Android's LocationManager (GPS and network providers) and
// reports each fix to the listener as a TencentLocation, with the address parts from Android's Geocoder
// when the request level asks for them. Coordinates are passed on as the LocationManager gives them.
package com.tencent.map.geolocation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TencentLocationManager {
    public static final int COORDINATE_TYPE_GCJ02 = 1;

    private static TencentLocationManager instance;

    private final Context context;

    /** The LocationManager listener registered for each listener the app gave. */
    private final Map<TencentLocationListener, LocationListener> forwards = new HashMap<>();

    /** The id of the foreground notification shown, or 0. */
    private int foregroundId;

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    /** One manager per application (a test runner may start a new application in the same process). */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    /** Fixes are passed on in the coordinates the LocationManager gives, whatever type is asked for. */
    public void setCoordinateType(int type) {
    }

    /** The SDK's check of its own code integrity: there is no native code here to check. */
    public void triggerCodeGuarder(boolean enable) {
    }

    /** Shows the notification that keeps location running in the foreground, under the given id. */
    public void enableForegroundLocation(int id, Notification notification) {
        // Only the notification is posted here; no foreground service is started, unlike the
        // Tencent SDK, which runs foreground location in a service under this notification.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
        foregroundId = id;
    }

    /** Ends foreground location; with removeNotification its notification goes too. */
    public void disableForegroundLocation(boolean removeNotification) {
        if (removeNotification && foregroundId != 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(foregroundId);
        }
        foregroundId = 0;
    }

    /** Stops the fixes to this listener. */
    public void removeUpdates(TencentLocationListener listener) {
        LocationListener forward = forwards.remove(listener);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (forward != null && manager != null) {
            manager.removeUpdates(forward);
        }
    }

    /**
     * Registers the listener for fixes from the GPS and network providers, delivered on looper. Returns 0
     * when registered, 1 when the device can't give locations (no such provider, or no location permission).
     */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener,
                                      Looper looper) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return 1;
        }
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // No coordinate conversion is done: a GPS fix from Android's LocationManager is
                // WGS-84, so after setCoordinateType(COORDINATE_TYPE_GCJ02) it still arrives as
                // WGS-84, unlike the Tencent SDK, which gives GCJ-02.
                listener.onLocationChanged(toTencentLocation(location, request.getRequestLevel()), TencentLocation.ERROR_OK, "");
            }
        };
        int registered = 0;
        try {
            List<String> providers = manager.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, looper);
                    registered++;
                }
            }
        } catch (SecurityException e) {
            return 1;
        }
        if (registered > 0) {
            forwards.put(listener, forward);
        }
        return registered > 0 ? 0 : 1;
    }

    private TencentLocation toTencentLocation(Location location, int requestLevel) {
        Address address = null;
        if (requestLevel != TencentLocationRequest.REQUEST_LEVEL_GEO && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    address = found.get(0);
                }
            } catch (IOException | IllegalArgumentException e) {
                // No address for this fix: the address parts stay empty.
            }
        }
        return new Fix(location, address);
    }

    /** A fix from Android's LocationManager; an address part the Geocoder did not give is "". */
    private static final class Fix implements TencentLocation {
        private final Location location;
        private final Address address;

        Fix(Location location, Address address) {
            this.location = location;
            this.address = address;
        }

        private static String orEmpty(String s) {
            return s == null ? "" : s;
        }

        @Override
        public double getLatitude() {
            return location.getLatitude();
        }

        @Override
        public double getLongitude() {
            return location.getLongitude();
        }

        @Override
        public float getAccuracy() {
            return location.getAccuracy();
        }

        @Override
        public float getBearing() {
            return location.getBearing();
        }

        @Override
        public String getProvince() {
            return address == null ? "" : orEmpty(address.getAdminArea());
        }

        @Override
        public String getCity() {
            return address == null ? "" : orEmpty(address.getLocality());
        }

        @Override
        public String getDistrict() {
            return address == null ? "" : orEmpty(address.getSubLocality());
        }

        @Override
        public String getStreet() {
            return address == null ? "" : orEmpty(address.getThoroughfare());
        }

        @Override
        public String getStreetNo() {
            return address == null ? "" : orEmpty(address.getSubThoroughfare());
        }

        @Override
        public String getName() {
            return address == null ? "" : orEmpty(address.getFeatureName());
        }
    }
}
