/*
 * Read-only view of a user's metric totals plus the list of per-entry UserMetricsData, exposing
 * getters but no setters.
 */
package com.melvolor.autobud.models;

import java.util.List;

public class UserMetricsResponse {
    /**
     * id and metricsData are package-private with no setters, so only code in this package or
     * reflection can fill them.
     */
    long id;
    List<UserMetricsData> metricsData;
    private float safety;
    private float economy;
    private float maxAccel;
    private float maxSpeed;
    private long totalTrips;
    private float totalDistance;
    private long totalTime;
    private float averageSpeed;

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public float getEconomy() {
        return economy;
    }

    public float getMaxAccel() {
        return maxAccel;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getSafety() {
        return safety;
    }

    public float getTotalDistance() {
        return totalDistance;
    }

    public long getTotalTrips() {
        return totalTrips;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the stored list itself, not a copy, and null if it was never set.
     */
    public List<UserMetricsData> getMetricsData() {
        return metricsData;
    }
}
