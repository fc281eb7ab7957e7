// Stand-in for Google Maps' UiSettings: keeps the switches (the stand-in map has no gestures or controls).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGestures = true;
    private boolean mapToolbar = true;
    private boolean zoomControls;

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
