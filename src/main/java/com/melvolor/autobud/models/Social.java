/*
 * Holds one shared message: who posted it, an attached trip's start and end road, region and
 * timestamps, its safety and economy numbers, and its like and comment lists. Most members are
 * plain accessors. The derived values are the location strings, which join road and region; the
 * date strings, which pass the trip timestamps to TimeHelper; and the region getters, which pass
 * through capitalize. addMyLike and removeMyLike edit likes locally and both work on index 0 of
 * likeUsers, so the current user's like is expected to sit at the front. Neither changes
 * num_likes, which the caller updates through setNum_likes.
 */
package com.melvolor.autobud.models;

import android.content.Context;

import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.UserHelper;

import java.util.ArrayList;

public class Social {

    /**
     * Twenty-one private int constants numbered 0 through 20. Being private and non-static, each
     * Social instance carries its own copy.
     */
    private int THE_APPRENTICE = 0;
    private int SOCKS_SANDALS = 1;
    private int HARDLY_WORKING = 2;
    private int AUTOBUDDY = 3;
    private int HINT_AWARD = 4;
    private int MAD_MAXI = 5;
    private int DALAI_DRIVER = 6;
    private int COUCH_HATER = 7;
    private int TRAILER_FABULOUS = 8;
    private int COFFEE_SIPPER = 9;
    private int FIBER_AWARD = 10;
    private int METHOD_MAN = 11;
    private int USUAL_SUSPECT = 12;
    private int REGULAR_SIX = 13;
    private int AUTOBUD_DADDY = 14;
    private int KING_CONSTANT_I = 15;
    private int TOURIST = 16;
    private int JOURNEYMAN = 17;
    private int THE_WANDERER = 18;
    private int SS_VOYAGER = 19;
    private int ZUCKERBERG_AWARD = 20;

    private String badgeKey;
    private String tripStartLocationRegion;
    private String userName;
    private int userId;
    /**
     * A double, unlike the long trip timestamps below that feed the date helpers.
     */
    private double timestamp;
    private double tripSafety;
    private String fileId;
    private String tripEndLocationRoad;
    private String tripEndLocationRegion;
    private String messagePhoto;
    private long tripStartTimestamp;
    private long tripEndTimestamp;
    private double tripEconomy;
    private int tripId;
    private int messageType;
    private int tripType;
    private int tripUserId;
    private String userPhoto;
    private String tripStartLocationRoad;
    private String tripUserPhoto;
    private String rankId;
    /**
     * An int rather than a boolean, so any value can be stored; this class only stores and returns
     * it.
     */
    private int isRealTime;
    /**
     * likeUsers must be non-null before addMyLike or removeMyLike runs, since both call list
     * methods on it and this class never assigns either list.
     */
    private ArrayList<CommentUser> commentUsers;
    private ArrayList<LikeUser> likeUsers;
    /**
     * num_likes has a setter, but num_comments and num_commenters have only getters. None of the
     * three is recomputed from the list sizes.
     */
    private int num_likes;
    private int num_comments;
    private int num_commenters;

    public String getRankId() {
        return rankId;
    }

    public void setRankId(String rankId) {
        this.rankId = rankId;
    }

    public int getNum_commenters() {
        return num_commenters;
    }

    public int getNum_comments() {
        return num_comments;
    }

    public ArrayList<CommentUser> getCommentUsers() {
        return commentUsers;
    }

    public int getNum_likes() {
        return num_likes;
    }

    public void setNum_likes(int num_likes) {
        this.num_likes = num_likes;
    }

    public ArrayList<LikeUser> getLikeUsers() {
        return likeUsers;
    }

    /**
     * Removes whatever entry is at index 0 without checking its id, relying on addMyLike having
     * put the current user there. On an empty list ArrayList throws IndexOutOfBoundsException.
     * num_likes is left unchanged.
     */
    public void removeMyLike(){
        likeUsers.remove(0);
    }

    /**
     * Builds a LikeUser from the user returned by UserHelper.getUser, with the id narrowed to int
     * by the cast. It inserts that user at index 0 and shifts the other likers back one place, so
     * removeMyLike can later find it there. UserHelper.getUser is called twice, once per field.
     */
    public void addMyLike(Context context){
        LikeUser me = new LikeUser();
        me.setName(UserHelper.getUser(context).getName());
        me.setId((int)UserHelper.getUser(context).getId());
        likeUsers.add(0,me);
    }

    public int getTripType() {
        return tripType;
    }

    public void setTripType(int tripType) {
        this.tripType = tripType;
    }

    public String getBadgeKey() {
        return badgeKey;
    }

    public void setBadgeKey(String badgeKey) {
        this.badgeKey = badgeKey;
    }

    public double getTripEconomy() {
        return tripEconomy;
    }

    public void setTripEconomy(double tripEconomy) {
        this.tripEconomy = tripEconomy;
    }

    public int getIsRealTime() {
        return isRealTime;
    }

    public void setIsRealTime(int isRealTime) {
        this.isRealTime = isRealTime;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getTripEndTimestamp() {
        return tripEndTimestamp;
    }

    public void setTripEndTimestamp(long tripEndTimestamp) {
        this.tripEndTimestamp = tripEndTimestamp;
    }

    /**
     * Returns the stored region with its first letter uppercased, or null when there is none.
     */
    public String getTripStartLocationRegion() {
        return capitalize(tripStartLocationRegion);
    }

    public void setTripStartLocationRegion(String tripStartLocationRegion) {
        this.tripStartLocationRegion = tripStartLocationRegion;
    }

    public String getTripUserPhoto() {
        return tripUserPhoto;
    }

    public void setTripUserPhoto(String tripUserPhoto) {
        this.tripUserPhoto = tripUserPhoto;
    }

    public String getTripStartLocationRoad() {
        return tripStartLocationRoad;
    }

    public void setTripStartLocationRoad(String tripStartLocationRoad) {
        this.tripStartLocationRoad = tripStartLocationRoad;
    }

    public long getTripStartTimestamp() {
        return tripStartTimestamp;
    }

    public void setTripStartTimestamp(long tripStartTimestamp) {
        this.tripStartTimestamp = tripStartTimestamp;
    }

    public String getTripEndLocationRoad() {
        return tripEndLocationRoad;
    }

    public void setTripEndLocationRoad(String tripEndLocationRoad) {
        this.tripEndLocationRoad = tripEndLocationRoad;
    }

    /**
     * Capitalizes on read like the start region getter; the stored field keeps its original case.
     */
    public String getTripEndLocationRegion() {
        return capitalize(tripEndLocationRegion);
    }

    public void setTripEndLocationRegion(String tripEndLocationRegion) {
        this.tripEndLocationRegion = tripEndLocationRegion;
    }

    public String getMessagePhoto() {
        return messagePhoto;
    }

    public void setMessagePhoto(String messagePhoto) {
        this.messagePhoto = messagePhoto;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public double getTripSafety() {
        return tripSafety;
    }

    public void setTripSafety(double tripSafety) {
        this.tripSafety = tripSafety;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public int getTripUserId() {
        return tripUserId;
    }

    public void setTripUserId(int tripUserId) {
        this.tripUserId = tripUserId;
    }

    /**
     * Builds the label from the raw fields, so the region is not capitalized here. Road "Main St"
     * and region "north" give "Main St, north". An empty or null road returns the region as it is,
     * possibly null. A road with an empty or null region gives an empty string.
     */
    public String getStartLocation(){
        if(tripStartLocationRoad!=null && tripStartLocationRoad.length()>0 && tripStartLocationRegion!=null && tripStartLocationRegion.length()>0){
            return tripStartLocationRoad+", "+tripStartLocationRegion;
        } else if(tripStartLocationRoad==null || tripStartLocationRoad.length()==0){
            return tripStartLocationRegion;
        } else
            return "";
    }
    /**
     * Same three cases as getStartLocation, applied to the end road and region.
     */
    public String getEndLocation(){
        if(tripEndLocationRoad!=null && tripEndLocationRoad.length()>0 && tripEndLocationRegion!=null && tripEndLocationRegion.length()>0){
            return tripEndLocationRoad+", "+tripEndLocationRegion;
        } else if(tripEndLocationRoad==null || tripEndLocationRoad.length()==0){
            return tripEndLocationRegion;
        } else
            return "";
    }

    /**
     * Each pair of date getters differs only in which TimeHelper method receives the long
     * timestamp.
     */
    public String getStartDate() {
        return TimeHelper.getDateFromTimestamp(tripStartTimestamp);
    }

    public String getStartDateFormat() {
        return TimeHelper.getDateFromTimestampFormated(tripStartTimestamp);
    }

    public String getEndDate() {
        return TimeHelper.getDateFromTimestamp(tripEndTimestamp);
    }

    public String getEndDateFormat() {
        return TimeHelper.getDateFromTimestampFormated(tripEndTimestamp);
    }

    /**
     * A non-static inner class, so each instance holds a reference to the Social that created it,
     * besides its id and name.
     */
    public class CommentUser {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Also a non-static inner class; addMyLike creates instances through the enclosing Social.
     */
    public class LikeUser {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Uppercases only the first character, so "north" becomes "North". toUpperCase uses the
     * default locale. An empty string or null is returned as it is.
     */
    public String capitalize(String s) {
        if(s == null || s.length() == 0) return s;
        String first = s.substring(0, 1).toUpperCase();
        return s.length() > 1 ? first + s.substring(1) : first;
    }

}
