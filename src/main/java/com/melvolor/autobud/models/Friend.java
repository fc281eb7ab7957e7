package com.melvolor.autobud.models;

import android.content.Context;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;

/**
 * Another user's profile and totals, with the viewer's relationship to them (null when there is
 * none). An id of "-1" marks a section header row in the friends list.
 */
public class Friend {

    /**
     * Kept when the friend is written with the API Gson to save the screen state.
     */
    @DrivianRestApi.IncludeInSerialization
    private String id;
    private String name;
    private String photoIco;
    private String userPhoto;
    private String rank;
    private int safety;
    private int economy;
    private int totalTrips;
    private int totalTime;
    private double totalDistance;
    private double maxSpeed;
    private double averageSpeed;
    private double maxAccel;
    private Relationship relationship;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoIco() {
        return photoIco;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getRank() {
        return rank;
    }

    public int getSafety() {
        return safety;
    }

    public int getEconomy() {
        return economy;
    }

    public int getTotalTrips() {
        return totalTrips;
    }

    /**
     * totalTime in seconds as whole hours and minutes, like User.getTotalTimeWithUnits.
     */
    public String getTotalTimeWithUnits(Context context) {
        int hours = totalTime / 3600;
        int minute = (totalTime % 3600) / 60;
        return String.format(context.getResources().getString(R.string.time_lbl), hours, minute);
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public String getMaxAccelWithUnits(Context context) {
        return String.format(context.getResources().getString(R.string.units_g_force), maxAccel);
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    /**
     * The viewer's side of a follow: status 0 request received, 1 ignored, 2 following, 3 none,
     * 4 request sent (see FriendsHelper). timestamp is in epoch seconds.
     */
    public static class Relationship {

        @DrivianRestApi.IncludeInSerialization
        private String id;
        private int status;
        private Long timestamp;

        public String getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }
}
