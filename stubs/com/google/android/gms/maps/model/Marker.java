// Stand-in for Google Maps' Marker: a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private String title;
    private String snippet;

    public Marker(LatLng position) {
        this.position = position;
    }

    public Marker(MarkerOptions options) {
        this(options.getPosition());
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
