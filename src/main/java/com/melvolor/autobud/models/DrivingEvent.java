package com.melvolor.autobud.models;

import com.orm.SugarRecord;

/**
 * A harsh acceleration, braking or cornering recorded during a trip. trip is the local trip id and
 * timestamp the second of the sample it happened on; value is its strength in g.
 */
public class DrivingEvent extends SugarRecord {

    public static int ACCELERATION = 0;
    public static int BRAKING = 1;
    public static int CORNERING = 2;

    private long trip;
    private long timestamp;
    private int type;
    private double value;

    /**
     * Sugar ORM builds records through this no-argument constructor, so it must stay.
     */
    public DrivingEvent() {

    }

    public DrivingEvent(long trip, long timestamp, int type, double value) {
        this.trip = trip;
        this.timestamp = timestamp;
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }
}
