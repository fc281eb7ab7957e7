// Stand-in for Google Mobile Ads' MobileAds: initialize only records the app id (no ad service here).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }
}
