/*
 * Holds user preferences as boxed fields with getters and setters, so any field that is never set
 * reads as null. Three public int constants name the values 0, 1 and 2. The defaultViewableBy
 * Integer can also be read and written as a boolean.
 */
package com.melvolor.autobud.models;

public class Settings {

    /**
     * Public static ints shared by all instances; this class does not check distance or any other
     * field against them.
     */
    public static int IMPERIAL = 1;
    public static int METER = 0;
    public static int AUTO = 2;

    public Boolean hasDrivingAlerts;
    public Boolean hasVisualNotifications;
    public Boolean hasSoundNotifications;
    public Integer distance;
    public Integer defaultVisibleFields;
    public Integer defaultViewableBy;
    public Boolean hasAutostart;
    public Boolean getHasAutostartNotifications;
    public Integer drivingWidgetPosition;

    public Boolean getHasDrivingAlerts() {
        return hasDrivingAlerts;
    }

    public void setHasDrivingAlerts(Boolean hasDrivingAlerts) {
        this.hasDrivingAlerts = hasDrivingAlerts;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getDefaultVisibleFields() {
        return defaultVisibleFields;
    }

    public void setDefaultVisibleFields(Integer defaultVisibleFields) {
        this.defaultVisibleFields = defaultVisibleFields;
    }

    public Boolean getHasSoundNotifications() {
        return hasSoundNotifications;
    }

    public void setHasSoundNotifications(Boolean hasSoundNotifications) {
        this.hasSoundNotifications = hasSoundNotifications;
    }

    public Integer getDefaultViewableBy() {
        return defaultViewableBy;
    }

    /**
     * Returns true only when the stored code equals Trip.ALL_FRIENDS. Trip.ME or any other code
     * reads as false, so the boolean view cannot tell those other codes apart.
     */
    public boolean getDefaultViewableByBoolean(){
        return defaultViewableBy == Trip.ALL_FRIENDS;
    }

    public void setDefaultViewableBy(Integer defaultViewableBy) {
        this.defaultViewableBy = defaultViewableBy;
    }

    /**
     * The Boolean argument is unboxed by the if, so passing null throws NullPointerException. True
     * stores Trip.ALL_FRIENDS, which getDefaultViewableByBoolean reads back as true; false stores
     * Trip.ME.
     */
    public void setDefaultViewableByBoolean(Boolean defaultViewableBy){
        if(defaultViewableBy)
            this.defaultViewableBy = Trip.ALL_FRIENDS;
        else
            this.defaultViewableBy = Trip.ME;
    }

    public Boolean getHasAutostart() {
        return hasAutostart;
    }

    public void setHasAutostart(Boolean hasAutostart) {
        this.hasAutostart = hasAutostart;
    }

    public Boolean getHasVisualNotifications() {
        return hasVisualNotifications;
    }

    public void setHasVisualNotifications(Boolean hasVisualNotifications) {
        this.hasVisualNotifications = hasVisualNotifications;
    }

    public Boolean getGetHasAutostartNotifications() {
        return getHasAutostartNotifications;
    }

    public void setGetHasAutostartNotifications(Boolean getHasAutostartNotifications) {
        this.getHasAutostartNotifications = getHasAutostartNotifications;
    }

    public Integer getDrivingWidgetPosition() {
        return drivingWidgetPosition;
    }

    public void setDrivingWidgetPosition(Integer drivingWidgetPosition) {
        this.drivingWidgetPosition = drivingWidgetPosition;
    }
}
