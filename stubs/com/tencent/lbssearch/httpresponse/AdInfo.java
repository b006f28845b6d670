// Stand-in for the Tencent LBS search SDK's AdInfo: the administrative area of a reverse-geocoded point.
package com.tencent.lbssearch.httpresponse;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class AdInfo {
    public LatLng latLng;
}
