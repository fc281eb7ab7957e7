/*
 * Plain holder for one month's trip totals (trip count, distance travelled and time travelled),
 * with only getters and setters and no logic.
 */
package com.melvolor.autobud.models;

public class TripMonthInformation {
    int totalTrips;

    public double getDistTrav() {
        return distTrav;
    }

    public void setDistTrav(double distTrav) {
        this.distTrav = distTrav;
    }

    public int getTotalTrips() {
        return totalTrips;
    }

    public void setTotalTrips(int totalTrips) {
        this.totalTrips = totalTrips;
    }

    public int getTimeTrav() {
        return timeTrav;
    }

    public void setTimeTrav(int timeTrav) {
        this.timeTrav = timeTrav;
    }

    /**
     * Package-private fields, so classes in this package can read them without the accessors.
     */
    double distTrav;
    int timeTrav;
}
