// Stand-in for Google Maps' GoogleMap: keeps markers, polylines, camera and listeners; there are
// no tiles, so the map counts as loaded after a short pause, as a real map is only after its tiles
// arrive. MapFragment's view draws it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records markers, polylines and camera bounds for MapCanvas to draw, and invalidates its view on
 * each change. The library's GoogleMap has no getMarkers, getPolylines or getCameraBounds.
 */
public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    LatLngBounds cameraBounds;
    int cameraPadding;
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;
    View view;
    private final UiSettings uiSettings = new UiSettings();
    private static final long TILES_DELAY_MS = 500;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        }, TILES_DELAY_MS);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.put(marker, options);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        redraw();
        return new Polyline();
    }

    /**
     * Never throws, even before the view is laid out, unlike the library, where bounds with
     * padding on an unmeasured map raise IllegalStateException.
     */
    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
        cameraPadding = update.padding;
        redraw();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers.keySet());
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
