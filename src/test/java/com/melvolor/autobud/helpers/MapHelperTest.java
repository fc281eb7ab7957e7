/*
 * Feeds MapHelper.fillMap six samples along a straight line, some carrying event flags, then
 * inspects the polyline, markers and camera bounds it put on the GoogleMap. The expected markers
 * encode which event flag wins when a sample carries several, and that the last sample becomes
 * only the finish marker.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.melvolor.autobud.models.Sample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The route MapHelper draws: a line through every sample, start and finish markers, and one marker per event. */
@RunWith(RobolectricTestRunner.class)
public class MapHelperTest {

    /** A sample at 40.0 + i/100 north, 3.0 + i/100 west, at 50 km/h, with the events given as {accel, brake, corner}. */
    private static Sample sample(int i, int accel, int brake, int corner) {
        // Latitude rises and longitude falls with i, so marker positions can be matched to sample
        // indexes by latitude alone.
        Sample s = new Sample();
        s.setLocationLatitude(40.0 + i / 100.0);
        s.setLocationLongitude(-3.0 - i / 100.0);
        s.setInstantSpeed(50);
        s.setAbruptAccelerationEvent(accel);
        s.setHardBrakingEvent(brake);
        s.setHardCorneringEvent(corner);
        return s;
    }

    @Test
    public void marksTheStartTheFinishAndEachEventOnceByItsKind() {
        Context context = RuntimeEnvironment.getApplication();
        // Distance setting 0 is the one under which the snippets read "50 km/h", as the expected
        // markers show.
        context.getSharedPreferences("settingsDistance", Context.MODE_PRIVATE).edit().putInt("distance", 0).commit();
        List<Sample> samples = new ArrayList<>();
        samples.add(sample(0, 0, 0, 0));
        samples.add(sample(1, 1, 1, 0));   // acceleration wins over braking
        samples.add(sample(2, 0, 1, 1));   // braking wins over cornering
        samples.add(sample(3, 0, 0, 1));
        samples.add(sample(4, 0, 0, 0));
        samples.add(sample(5, 0, 1, 0));   // the last sample only ends the route
        GoogleMap map = new GoogleMap();

        MapHelper.fillMap(context, map, samples, new LatLngBounds.Builder());

        assertEquals(1, map.getPolylines().size());
        // There is one point per sample in list order, so point 3 lies at 40.0 + 3/100 = 40.03.
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals(40.03, map.getPolylines().get(0).getPoints().get(3).latitude, 1e-9);
        // Each row holds the title, the sample index, and the snippet. Sample 4 has no event and
        // gets no marker, and start and finish markers carry no snippet.
        String[][] expected = {{"Start location", "0", null}, {"Hard acceleration", "1", "50 km/h"}, {"Hard braking", "2", "50 km/h"},
                {"Hard cornering", "3", "50 km/h"}, {"Finish location", "5", null}};
        List<Marker> markers = map.getMarkers();
        assertEquals(expected.length, markers.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], markers.get(i).getTitle());
            // The expected latitude is derived from the sample index: for example, the finish at
            // index 5 is at 40.05.
            assertEquals(40.0 + Integer.parseInt(expected[i][1]) / 100.0, markers.get(i).getPosition().latitude, 1e-9);
            assertEquals(expected[i][2], markers.get(i).getSnippet());
        }
        // The bounds span samples 0 to 5: latitude 40.0 to 40.05, and longitude from -3.05 in the
        // west to -3.0 in the east.
        assertEquals(40.0, map.getCameraBounds().southwest.latitude, 1e-9);
        assertEquals(-3.05, map.getCameraBounds().southwest.longitude, 1e-9);
        assertEquals(40.05, map.getCameraBounds().northeast.latitude, 1e-9);
        assertEquals(-3.0, map.getCameraBounds().northeast.longitude, 1e-9);
    }
}
