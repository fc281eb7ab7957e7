/*
 * Carries one entry of a user's metrics as a plain bean: whole-number counters stored as long,
 * measured values stored as float, and the date kept as text. Each setter stores its argument as
 * given, with no range check, so negative or zero values pass straight through.
 */
package com.melvolor.autobud.models;

public class UserMetricsData {
    private long ac;
    private long hb;
    private long hc;
    /**
     * Counts here are long, wider than the int totals in User, so assigning one to an int field
     * there requires an explicit narrowing cast.
     */
    private long numberStops;
    private long totalTrips;
    private long timeTrav;
    private float distTrav;
    /**
     * instEconomy and instSafety are floats, while User keeps its safety and economy scores as
     * int.
     */
    private float instEconomy;
    private float instSafety;
    private float maxSpeed;
    private float speed;
    /**
     * Held as an unparsed String; nothing in this class checks or converts its format.
     */
    private String date;

    public long getAc() {
        return ac;
    }

    public void setAc(long ac) {
        this.ac = ac;
    }

    public long getHb() {
        return hb;
    }

    public void setHb(long hb) {
        this.hb = hb;
    }

    public long getHc() {
        return hc;
    }

    public void setHc(long hc) {
        this.hc = hc;
    }

    public long getNumberStops() {
        return numberStops;
    }

    public void setNumberStops(long numberStops) {
        this.numberStops = numberStops;
    }

    public long getTotalTrips() {
        return totalTrips;
    }

    public void setTotalTrips(long totalTrips) {
        this.totalTrips = totalTrips;
    }

    public long getTimeTrav() {
        return timeTrav;
    }

    public void setTimeTrav(long timeTrav) {
        this.timeTrav = timeTrav;
    }

    public float getDistTrav() {
        return distTrav;
    }

    public void setDistTrav(float distTrav) {
        this.distTrav = distTrav;
    }

    public float getInstEconomy() {
        return instEconomy;
    }

    public void setInstEconomy(float instEconomy) {
        this.instEconomy = instEconomy;
    }

    public float getInstSafety() {
        return instSafety;
    }

    public void setInstSafety(float instSafety) {
        this.instSafety = instSafety;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
