// Stand-in for the Tencent location SDK's TencentLocation: a position fix with its address parts.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    /** Metres. */
    float getAccuracy();

    /** Degrees. */
    float getBearing();

    String getProvince();

    String getCity();

    String getDistrict();

    String getStreet();

    String getStreetNo();

    /** The name of the place at the fix. */
    String getName();
}
