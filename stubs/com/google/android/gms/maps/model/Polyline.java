// Stand-in for Google Maps' Polyline: the handle addPolyline returns (the map keeps the options).
package com.google.android.gms.maps.model;

public final class Polyline {
}
