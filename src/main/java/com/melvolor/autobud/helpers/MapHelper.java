/*
 * Draws a recorded trip on a Google map from an ordered list of samples. It adds a grey polyline
 * through every sample position, a start marker on the first sample, a finish marker on the last,
 * and an event marker on earlier samples flagged for abrupt acceleration, hard braking or hard
 * cornering. Every position is added to the caller's bounds builder, and the camera is then moved
 * to fit those bounds. The two private addMarker overloads create the markers, and the second adds
 * a speed snippet for event markers.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melvolor.autobud.R;
import com.melvolor.autobud.models.Sample;

import java.util.ArrayList;
import java.util.List;

public class MapHelper {

    /**
     * sampleLists must not be empty, because index 0 is read first; an empty list throws
     * IndexOutOfBoundsException. The builder belongs to the caller and keeps any points it already
     * held, so the camera fit includes them too. With a single sample, index 0 is also the last
     * index, so the start and finish markers land on the same point.
     */
    public static void fillMap(Context context, GoogleMap map, List<Sample> sampleLists, LatLngBounds.Builder builder){
        // VARIABLES AND CONSTANTS
        Marker markerGooglemaps;

        // MARKER LIST
        List<Marker> markerArrayList = new ArrayList<>();

        // MAP SETTINGS
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // START and FINISH POINT VARIABLES
        double latitude, longitude;
        double speed;

        // START LOCATION
        latitude = sampleLists.get(0).getLocationLatitude();
        longitude = sampleLists.get(0).getLocationLongitude();

        // SIZE MARKERS
        int startEndMarkerHeight = (int) context.getResources().getDimension(R.dimen.fullscreen_map_start_end_marker_size);
        // getDimension returns pixels as a float, and the cast truncates it. Width and height come
        // from the same dimension, so the markers are square.
        int startEndMarkerWidth = (int) context.getResources().getDimension(R.dimen.fullscreen_map_start_end_marker_size);
        int markerHeight = (int) context.getResources().getDimension(R.dimen.fullscreen_map_markers_size);
        int markerWidth = (int) context.getResources().getDimension(R.dimen.fullscreen_map_markers_size);

        // ICON START
        Bitmap bm = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_start_map)).getBitmap();
        // The cast needs the drawable to be a bitmap resource; any other drawable type throws
        // ClassCastException. Scaling with filtering off gives nearest-neighbour sampling.
        Bitmap smaller = Bitmap.createScaledBitmap(bm, startEndMarkerWidth, startEndMarkerHeight, false);

        // START LOCATION
        markerGooglemaps = addMarker(context, map, latitude, longitude, R.string.start_location, smaller);

        // ADD MARKER
        markerArrayList.add(markerGooglemaps);

        // ADD POLYLINES and SET BOUNDS
        PolylineOptions options = new PolylineOptions().width((int) context.getResources().getDimension(R.dimen.fullscreen_map_line_size)).color(ContextCompat.getColor(context, R.color.grey_map));

        // SAMPLE LIST AND BUILDER
        Sample sample;

        // Samples are visited in list order, so the polyline follows that order.
        for (int i = 0; i < sampleLists.size(); i++) {
            sample = sampleLists.get(i);
            LatLng latLng = new LatLng(sample.getLocationLatitude(), sample.getLocationLongitude());

            // ADD POLYLINES
            options.add(latLng);

            // SET BOUNDS
            builder.include(latLng);

            // FINISH LOCATION AND EVENT MARKERS
            if (i == sampleLists.size() - 1) {
                // FINISH LOCATION
                latitude = sample.getLocationLatitude();
                longitude = sample.getLocationLongitude();

                // FINISH ICON
                Bitmap bm2 = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_end_map)).getBitmap();

                // SIZE FINISH MARKER
                Bitmap smaller2 = Bitmap.createScaledBitmap(bm2, startEndMarkerWidth, startEndMarkerHeight, false);

                // FINISH LOCATION
                markerGooglemaps = addMarker(context, map, latitude, longitude, R.string.finish_location, smaller2);

                // ADD MARKER
                markerArrayList.add(markerGooglemaps);

            } else {

                // Only samples before the last reach this branch, so the last sample's event flags
                // are never checked. Each flag is compared with 1. If several are set, only the
                // first one in the order acceleration, braking, cornering gets a marker.
                int event = -1;
                Bitmap bm3 = null;
                Bitmap smaller3;

                // EVENT MARKERS
                if (sample.getAbruptAccelerationEvent() == 1) {
                    event = R.string.acceleration;
                    bm3 = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_accel_map)).getBitmap();

                } else if (sample.getHardBrakingEvent() == 1) {
                    event = R.string.braking;
                    bm3 = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_brake_map)).getBitmap();

                } else if (sample.getHardCorneringEvent() == 1) {
                    event = R.string.cornering;
                    bm3 = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_turn_map)).getBitmap();
                }

                // -1 means no flag matched, so no marker is added and bm3 is never used.
                if (event != -1) {
                    // SIZE MARKERS
                    smaller3 = Bitmap.createScaledBitmap(bm3, markerWidth, markerHeight, false);

                    // LOCATION
                    latitude = sample.getLocationLatitude();
                    longitude = sample.getLocationLongitude();
                    speed = sample.getInstantSpeed();

                    markerGooglemaps = addMarker(context, map, latitude, longitude, speed, event, smaller3);

                    // ADD MARKER
                    markerArrayList.add(markerGooglemaps);
                }
            }
        }

        // ADD MARKERS TO BOUNDS
        for (Marker markerObjects : markerArrayList) {

            // ADD MARKER
            builder.include(markerObjects.getPosition());

        }

        // ADD THE LINE TO THE MAP
        map.addPolyline(options);

        // ZOOM CONTROLS TO SHOW ALL THE MARKERS
        LatLngBounds bounds = builder.build();
        // build() would throw if no point had been included, but the loop always includes at least
        // the first sample. The padding is in pixels around the bounds.
        int padding = 80;

        // newLatLngBounds with padding needs the map view to have been laid out already; calling
        // this earlier throws IllegalStateException.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    //----------------------- ICONS TO THE MARKERS -------------------//
    private static Marker addMarker(Context context, GoogleMap map, double lati, double longi, int stringResource, Bitmap icon) {

        // Used for the start and finish markers: a position, a localised title from the string
        // resource and the scaled icon.
        return map.addMarker(new MarkerOptions()
                .position(new LatLng(lati, longi))
                .title(context.getResources().getString(stringResource))
                .icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }

    // GET SPEED EVENT MARKERS
    private static Marker addMarker(Context context, GoogleMap map, double lati, double longi, double speed, int stringResource, Bitmap icon) {

        // Used for event markers: the same as the other overload, plus a snippet holding the speed
        // text formatted by UserUnitsHelper.
        return map.addMarker(new MarkerOptions()
                .position(new LatLng(lati, longi))
                .title(context.getResources().getString(stringResource))
                .snippet(UserUnitsHelper.getSpeed(context, speed))
                .icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }

}
