/*
 * Draws a progress ring. A grey background arc spans maxAngle degrees, and over it a colored arc
 * covers value percent of that span; both start at 12 o'clock. The four-argument constructor sets
 * all the state that onDraw reads. The foreground color depends on value: green above 75, yellow
 * above 50, red otherwise.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.melvolor.autobud.R;

class RadialChart extends View {

    private LinearGradient linearGradient;
    private Paint paint;
    private int value;
    private int maxAngle;
    private int stroke;


    public RadialChart(Context context, int value, int maxAngle, int stroke){
        super(context);
        setFocusable(true);
        this.value = value;
        this.maxAngle = maxAngle;
        this.stroke = stroke;
        paint = new Paint();
        // Both gradient ends use the same grey, so the background arc has a flat color.
        linearGradient = new LinearGradient(0f, 0f, 0f, this.getHeight(),
                ContextCompat.getColor(context, R.color.grey_graph), ContextCompat.getColor(context, R.color.grey_graph),
                Shader.TileMode.MIRROR);
    }

    public RadialChart(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setShader(linearGradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is centred on the oval's edge, so half of its width extends past the padded
        // bounds.
        paint.setStrokeWidth(stroke);

        //set up the rect for the arcs
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        RectF rect = new RectF(left, top, right, bottom);
        // -90 degrees is the top of the oval, and positive sweeps run clockwise.
        canvas.drawArc(rect, -90, maxAngle, false, paint);
        paint.setShader(getColor());
        // For value 60 and maxAngle 270, the sweep is 0.6 x 270 = 162 degrees, drawn in yellow
        // because 60 is above 50 but not above 75.
        canvas.drawArc(rect, -90, (float)((value/100.0)*maxAngle), false, paint);
    }

    /**
     * A new gradient is built on each draw, running top to bottom over the laid-out height. The
     * thresholds are exclusive, so value 75 is yellow and value 50 is red.
     */
    private Shader getColor(){
        if(value>75){
            return new LinearGradient(0f, 0f, 0f, this.getHeight(),
                    ContextCompat.getColor(getContext(), R.color.soft_green_graph), ContextCompat.getColor(getContext(),R.color.dark_green_graph), Shader.TileMode.MIRROR);
        }else if (value>50){
            return new LinearGradient(0f, 0f, 0f, this.getHeight(),
                    ContextCompat.getColor(getContext(),R.color.soft_yellow_graph), ContextCompat.getColor(getContext(),R.color.dark_yellow_graph), Shader.TileMode.MIRROR);
        }else {
            return new LinearGradient(0f, 0f, 0f, this.getHeight(),
                    ContextCompat.getColor(getContext(),R.color.dark_red_graph), ContextCompat.getColor(getContext(),R.color.soft_red_graph), Shader.TileMode.MIRROR);
        }
    }
}
