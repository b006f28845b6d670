// Stand-in for the Tencent LBS search SDK's Geo2AddressResultObject: a reverse-geocoding answer.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.AdInfo;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.Poi;

import java.util.List;

public class Geo2AddressResultObject extends BaseObject {
    public ReverseAddressResult result;

    public static class ReverseAddressResult {
        public String address;
        public FormatterAddress formatted_addresses;
        public AdInfo ad_info;
        public List<Poi> pois;

        public static class FormatterAddress {
            public String recommend;
        }
    }
}
