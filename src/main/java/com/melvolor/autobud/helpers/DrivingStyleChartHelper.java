/*
 * Replaces the panel's content with one RadialChart ring, or with two nested rings when
 * secondPercentage is not -1.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class DrivingStyleChartHelper {

	public static void draw(Context context, int percentage, int secondPercentage, int maxAngle, int strokeWidth, int overlapWidth, View drivingStyleChart) {

		// The view passed in must be a RelativeLayout, or this cast throws.
		final RelativeLayout panel = (RelativeLayout)drivingStyleChart;
		panel.removeAllViews();
		RadialChart resizebleGrafic = new RadialChart(context, percentage, maxAngle, strokeWidth);
		// Integer division applies here: strokeWidth 15 gives 7+1=8.
		int padding = strokeWidth/2+1;
		resizebleGrafic.setPadding(padding, padding, padding, padding);
		panel.addView(resizebleGrafic);

		if(secondPercentage != -1) {
            RadialChart resizebleGraficSecond = new RadialChart(context, secondPercentage, maxAngle, strokeWidth);
            // The inner ring is inset by a further stroke plus overlap; for example, strokeWidth
            // 20 and overlapWidth 4 give outer padding 11 and inner padding 35.
            padding = padding + strokeWidth + overlapWidth;

            resizebleGraficSecond.setPadding(padding, padding, padding, padding);

            panel.addView(resizebleGraficSecond);
        }
	}
}
