/*
 * Converts dp to whole pixels using the screen density.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.content.res.Resources;

public class DimensHelper {

    public static int convertDpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 3 dp at
        // density 2.625 is 7.875, which becomes 8 rather than 7.
        int px = (int) (dp * r.getDisplayMetrics().density + 0.5f);
        return px;
    }

}
