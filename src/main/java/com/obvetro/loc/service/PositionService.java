/*
 * Keeps a foreground location request running for the service's lifetime and serves the newest fix
 * as address text through its binder. onCreate asks TencentLocationManager for admin-area fixes in
 * GCJ-02 coordinates every 10,000 ms, delivered on the main looper, and onDestroy removes that
 * same listener and ends the foreground notification.
 */
package com.obvetro.loc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.NotificationHelper;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class PositionService extends Service{
    /**
     * Updated only on a successful fix, so a failed update keeps the previous one; it stays null
     * until the first success.
     */
    TencentLocation location;

    private LocationBinder binder = new LocationBinder();

    /**
     * Kept so that onDestroy can remove the exact listener registered in onCreate.
     */
    private TencentLocationListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
        locationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
        //开启 Code 校验功能
        locationManager.triggerCodeGuarder(true);
        TencentLocationRequest request = TencentLocationRequest.create()
                .setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA)
                .setInterval(10 * 1000);
        NotificationHelper.getInstance();

        // Id of the foreground notification built by NotificationHelper.
        int id = 100;
        locationManager.enableForegroundLocation(id, NotificationHelper.buildNotification());


        int error = locationManager.requestLocationUpdates(
                request, listener = new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
                //定位成功
                if (error == TencentLocation.ERROR_OK) {
                    location = tencentLocation;
                } else {
                    String msg = "定位失败: " + reason;
                    AppLogger.logError(AppLogger.location, "msg:" + msg);
                }
            }
            @Override
            public void onStatusUpdate(String name, int status, String desc) {
            }
        }, getMainLooper());

        // Codes 1 to 3 are logged with their cause; 0 passes as success, and any other code passes
        // without a log.
        switch (error) {
            case 0:
                break;
            case 1:
                AppLogger.logError(AppLogger.location, "设备缺少使用腾讯定位服务需要的基本条件");
                break;
            case 2:
                AppLogger.logError(AppLogger.location, "manifest 中配置的 key 不正确");
                break;
            case 3:
                AppLogger.logError(AppLogger.location, "自动加载libtencentloc.so失败");
                break;
        }

    }

    @Override
    public void onDestroy() {
        TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
        locationManager.disableForegroundLocation(true);
        super.onDestroy();
    }

    public final class LocationBinder extends Binder {
        /**
         * Returns an empty string until a fix has arrived, and otherwise MapActivity.formatAddress
         * of the latest one.
         */
        public final String getLocationText() {
            String locText = "";
            if (location != null) {
                locText = MapActivity.formatAddress(location);
            }
            return locText;
        }
    }
}
