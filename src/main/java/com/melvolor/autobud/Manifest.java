package com.melvolor.autobud;

public final class Manifest {
    /**
     * Permission names for the app, kept as string constants for code references.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.melvolor.autobud.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.arshad.map.permission.MAPS_RECEIVE";
        // Signature level (see AndroidManifest.xml): the app's own broadcasts are sent and received with it
        public static final String BROADCAST="com.melvolor.autobud.permission.BROADCAST";
    }
}
