/*
 * Draws a bar chart by inflating one bar view per label into the container and setting each bar's
 * height from its ratio once layout is done. The loop runs over labels, so values and ratios need
 * at least as many entries as labels.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;

import java.util.List;

public class BarChartHelper {

    public static void draw(final Context context, List<String> labels, List<String> values, final List<Double> ratios, final LinearLayout barChartContainer) {


        // Removes the bars from any previous draw so that repeated calls don't stack them.
        barChartContainer.removeAllViews();

        // Width 0 with weight 1 makes every bar share the container's width equally; this one
        // params object is reused for all bars.
        final LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        int margin = (int) context.getResources().getDimension(R.dimen.home_graphs_distance_between_bars);
        lpView.setMargins(margin, margin, margin, margin);

        //draw bars
        for (int n = 0; n < labels.size(); n++) {
            final double ratio = ratios.get(n);
            final LinearLayout barView = (LinearLayout) RelativeLayout.inflate(context, R.layout.view_bar, null);
            barChartContainer.addView(barView, lpView);
            final RelativeLayout bar = (RelativeLayout) barView.findViewById(R.id.bar);
            TextView barText = (TextView) barView.findViewById(R.id.barText);
            barText.setText(labels.get(n));

            final TextView barValue = (TextView) barView.findViewById(R.id.barValue);
            // A value of exactly "0" gets full-size params with no margins in place of the
            // inflated placement; every other value keeps the layout's own params.
            if(values.get(n).equals("0")) {
                RelativeLayout.LayoutParams lpBarV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lpBarV.setMargins(0,0,0,0);
                barValue.setLayoutParams(lpBarV);
            }
            barValue.setText(values.get(n));

            // Posted so it runs after layout, when getHeight and getWidth are no longer zero. The
            // bar becomes a square of its own width plus ratio times the remaining height. For
            // example, with barView 300 px tall, bar 40 px wide and ratio 0.5,
            // height=round(260*0.5)=130 and the bar becomes 40x170, pinned to the bottom. Ratios
            // from 0 to 1 keep the bar inside its view.
            bar.post(new Runnable() {
                @Override
                public void run() {
                    int height = (int)Math.round((barView.getHeight() - bar.getWidth()) * ratio);
                    RelativeLayout.LayoutParams lpBarP = new RelativeLayout.LayoutParams(bar.getWidth(), bar.getWidth() + height);
                    lpBarP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    bar.setLayoutParams(lpBarP); //causes layout update

                }
            });

        }
    }

}
