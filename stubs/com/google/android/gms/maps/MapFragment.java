// Stand-in for Google Maps' MapFragment: its view draws the GoogleMap's polylines and markers
// inside the camera bounds on a plain background (no tiles), and turns taps into marker or map clicks.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.Map;

/**
 * Draws the paired GoogleMap on a flat projection of the camera bounds, with longitude shrunk by
 * the cosine of the mid latitude, where the library uses Web Mercator under its tiles; taps on the
 * view become marker or map clicks.
 */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapCanvas(inflater.getContext(), map);
        return map.view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    static class MapCanvas extends View {

        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float tapX = -1;
        private float tapY = -1;
        // projection of the camera bounds: x = offsetX + lng * scaleX, y = offsetY - lat * scale
        private double scale;
        private double scaleX;
        private double offsetX;
        private double offsetY;

        MapCanvas(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setClickable(true);
        }

        private boolean project() {
            if (map.cameraBounds == null || getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            LatLng sw = map.cameraBounds.southwest;
            LatLng ne = map.cameraBounds.northeast;
            double lngFactor = Math.cos(Math.toRadians((sw.latitude + ne.latitude) / 2));
            double spanX = Math.max((ne.longitude - sw.longitude) * lngFactor, 1e-6);
            double spanY = Math.max(ne.latitude - sw.latitude, 1e-6);
            double w = Math.max(getWidth() - 2 * map.cameraPadding, 1);
            double h = Math.max(getHeight() - 2 * map.cameraPadding, 1);
            scale = Math.min(w / spanX, h / spanY);
            scaleX = scale * lngFactor;
            offsetX = getWidth() / 2.0 - (sw.longitude + ne.longitude) / 2 * scaleX;
            offsetY = getHeight() / 2.0 + (sw.latitude + ne.latitude) / 2 * scale;
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(232, 228, 216));
            if (!project()) {
                return;
            }
            for (PolylineOptions line : map.polylines) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                paint.setStyle(Paint.Style.STROKE);
                List<LatLng> points = line.getPoints();
                for (int i = 1; i < points.size(); i++) {
                    canvas.drawLine(x(points.get(i - 1)), y(points.get(i - 1)), x(points.get(i)), y(points.get(i)), paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            for (MarkerOptions options : map.markers.values()) {
                float x = x(options.getPosition());
                float y = y(options.getPosition());
                Bitmap icon = options.getIcon() != null ? options.getIcon().getBitmap() : null;
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
                } else {
                    canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
                }
            }
        }

        private float x(LatLng p) {
            return (float) (offsetX + p.longitude * scaleX);
        }

        private float y(LatLng p) {
            return (float) (offsetY - p.latitude * scale);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every finger lift counts as a tap, drags included, where the library's map pans on a
            // drag instead of clicking.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                tapX = event.getX();
                tapY = event.getY();
                performClick();
            }
            return true;
        }

        /** A tap (or a click without a touch, taken at the centre) goes to the marker hit, else to the map. */
        @Override
        public boolean performClick() {
            super.performClick();
            float x = tapX >= 0 ? tapX : getWidth() / 2f;
            float y = tapY >= 0 ? tapY : getHeight() / 2f;
            tapX = -1;
            tapY = -1;
            boolean projected = project();
            if (projected) {
                float reach = 24 * getResources().getDisplayMetrics().density;
                for (Map.Entry<Marker, MarkerOptions> entry : map.markers.entrySet()) {
                    LatLng p = entry.getValue().getPosition();
                    if (Math.abs(x(p) - x) < reach && y - y(p) < reach && y(p) - y < 2 * reach) {
                        if (map.markerClickListener != null) {
                            // The listener's return value is ignored and the map click is always
                            // skipped, unlike the library, where false lets the default camera
                            // move and info window follow.
                            map.markerClickListener.onMarkerClick(entry.getKey());
                        }
                        return true;
                    }
                }
            }
            if (map.mapClickListener != null) {
                map.mapClickListener.onMapClick(projected
                        ? new LatLng((offsetY - y) / scale, (x - offsetX) / scaleX) : new LatLng(0, 0));
            }
            return true;
        }
    }
}
