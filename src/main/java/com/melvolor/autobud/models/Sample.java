/*
 * Persistent Sugar ORM record of one sampled point of a trip: timestamp, position, speed, heading,
 * per-sample event counters, and safety and economy values with their penalties. It implements
 * Serializable, so instances can also be written with Java serialization. getDistanceTo measures
 * the ground distance between two samples from their latitude and longitude.
 */
package com.melvolor.autobud.models;

import android.location.Location;

import com.melvolor.autobud.api.DrivianRestApi;
import com.orm.SugarRecord;

import java.io.Serializable;

public class Sample extends SugarRecord implements Serializable {

    /**
     * The owning trip's ID carries DrivianRestApi's exclude annotations for both directions, so it
     * has to be set locally through setTrip.
     */
    @DrivianRestApi.ExcludeFromSerialization
    @DrivianRestApi.ExcludeFromDeserialization
    private long trip;
    private long timestamp;
    private double locationLongitude;
    private double locationLatitude;
    private double locationAltitude;
    private double instantSpeed;
    /**
     * The event counters start at 0, so a sample recorded without any events reports none.
     */
    private int hardBrakingEvent = 0;
    private int abruptAccelerationEvent = 0;
    private int hardCorneringEvent = 0;
    private double safety;
    private double economy;
    private double cumulativeSafety;
    private double cumulativeEconomy;
    private double safetyPenalty;
    private double economyPenalty;
    private double heading;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLocationLongitude() {
        return this.locationLongitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public double getLocationLatitude() {
        return this.locationLatitude;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public double getLocationAltitude() {
        return this.locationAltitude;
    }

    public void setLocationAltitude(double locationAltitude) {
        this.locationAltitude = locationAltitude;
    }

    public double getInstantSpeed() {
        return this.instantSpeed;
    }

    public void setInstantSpeed(double instantSpeed) {
        this.instantSpeed = instantSpeed;
    }

    public double getSafety() {
        return safety;
    }

    public void setSafety(double safety) {
        this.safety = safety;
    }

    public double getEconomy() {
        return economy;
    }

    public void setEconomy(double economy) {
        this.economy = economy;
    }

    public double getCumulativeSafety() {
        return cumulativeSafety;
    }

    public void setCumulativeSafety(double cumulativeSafety) {
        this.cumulativeSafety = cumulativeSafety;
    }

    public double getCumulativeEconomy() {
        return cumulativeEconomy;
    }

    public void setCumulativeEconomy(double cumulativeEconomy) {
        this.cumulativeEconomy = cumulativeEconomy;
    }

    public double getSafetyPenalty() {
        return safetyPenalty;
    }

    public void setSafetyPenalty(double safetyPenalty) {
        this.safetyPenalty = safetyPenalty;
    }

    public double getEconomyPenalty() {
        return economyPenalty;
    }

    public void setEconomyPenalty(double economyPenalty) {
        this.economyPenalty = economyPenalty;
    }

    public int getHardBrakingEvent() {
        return hardBrakingEvent;
    }

    public void setHardBrakingEvent(int hardBrakingEvent) {
        this.hardBrakingEvent = hardBrakingEvent;
    }

    public int getAbruptAccelerationEvent() {
        return abruptAccelerationEvent;
    }

    public void setAbruptAccelerationEvent(int abruptAccelerationEvent) {
        this.abruptAccelerationEvent = abruptAccelerationEvent;
    }

    public int getHardCorneringEvent() {
        return hardCorneringEvent;
    }

    public void setHardCorneringEvent(int hardCorneringEvent) {
        this.hardCorneringEvent = hardCorneringEvent;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public long getTrip() {
        return trip;
    }

    public void setTrip(long trip) {
        this.trip = trip;
    }

    // Distance to the given sample in kilometers
    public double getDistanceTo(Sample sample) {
        // Only latitude and longitude are copied, so altitude differences never affect the result.
        // The "custom" provider string is just the label that the Location constructor requires.
        Location startPoint = new Location("custom");
        startPoint.setLatitude(locationLatitude);
        startPoint.setLongitude(locationLongitude);

        Location endPoint=new Location("custom");
        endPoint.setLatitude(sample.getLocationLatitude());
        endPoint.setLongitude(sample.getLocationLongitude());

        // distanceTo returns meters as a float, so 1500 m becomes 1.5. The division is done in
        // float, so the result carries only float precision before it is widened to double.
        return startPoint.distanceTo(endPoint)/1000.0f;
    }


}
