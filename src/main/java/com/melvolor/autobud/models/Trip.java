/*
 * Represents one recorded trip as a Sugar ORM record, holding totals, scores, event counters,
 * endpoint coordinates and social fields. Samples and driving events live in their own tables and
 * are fetched by queries on this record's id, so those methods only find rows once the trip has
 * been saved. getForm and getStringsForm flatten the fields into snake_case maps, one for numbers
 * and one for strings. setStartAndEndLocation copies the first and last sample coordinates and
 * then reverse-geocodes any location names still blank. cut drops trailing slow samples and
 * subtracts their distance, and update writes columns directly to the trip table without touching
 * the in-memory fields.
 */
package com.melvolor.autobud.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.helpers.ConvertUnitsHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Extends SugarRecord, so save(), getId(), find, count, deleteAll and executeQuery come from Sugar
 * ORM; fields marked with com.orm.dsl.Ignore are not stored in the local table.
 */
public class Trip extends SugarRecord {
    /**
     * Defaults to the construction time in whole seconds since the epoch (milliseconds divided by
     * 1000); setStartTimestamp replaces it.
     */
    private long startTimestamp = System.currentTimeMillis() / 1000;
    /**
     * Stays 0 until setEndTimestamp is called, so getEndDate on an unfinished trip formats
     * timestamp 0.
     */
    private long endTimestamp;
    /**
     * The formatting helpers split this value into hours and minutes for display.
     */
    private long travelTime = 0; // in seconds;
    private double distanceKm = 0; // in km
    private double averageSpeed;
    private double maxSpeed;
    private double maxAltitude;

    private int economy;
    private int safety;

    private double firstLatitude;
    private double firstLongitude;
    private double lastLatitude;
    private double lastLongitude;
    /**
     * Threshold used by the sample queries: a sample counts as valid only when instant_speed is
     * strictly greater than this, so a sample at exactly 5 is invalid.
     */
    public static int MIN_VALID_SPEED = 5;
    /**
     * Not stored by Sugar; only setSamplesList fills it, and getSampleList runs its own query
     * instead of reading this field.
     */
    @DrivianRestApi.ExcludeFromSerialization
    @Ignore
    List<Sample> sampleList;

    private int hardBrakingEvents;
    private int hardCorneringEvents;
    private int abruptAccelerationEvents;
    private int numberOfStops;

    private long idleTime;


    /*
    * Social Variables
    * */
    private int tripType = ROUTINE;
    private String startLocationRoad = "";
    private String startLocationRegion = "";
    private String startLocationCountry = "";
    private String endLocationRoad = "";
    private String endLocationRegion = "";
    private String endLocationCountry = "";
    private String description = "";
    /**
     * Not stored in the local table, and it starts as an empty array rather than null.
     */
    @Ignore
    private String[] photos = new String[]{};
    @DrivianRestApi.ExcludeFromSerialization
    @DrivianRestApi.ExcludeFromDeserialization
    private boolean isFinished = false;
    @DrivianRestApi.ExcludeFromSerialization
    @DrivianRestApi.ExcludeFromDeserialization
    private boolean isSaved = false;
    private String resourceUri;
    private User user;
    private VehicleUser vehicle;
    private Long userId;
    private String timezone;


    private int num_likes;
    private int num_comments;
    private Social.LikeUser[] likeUsers;
    private Social.CommentUser[] commentUsers;

    private double co2EmissionsG;
    private double co2Emissions;
    private double accelMaxAccel;
    private double accelMaxBrake;
    private double accelMaxTurn;

    @DrivianRestApi.ExcludeFromSerialization
    private SamplesInformation samples;

    private long nightTravelTime = 0; //in seconds

    private boolean isUploaded = false;

    private long vehiculumId;

    /**
     * ME is 1, while ALL_FRIENDS and ALL have no initializer and so hold the Java default 0 unless
     * assigned elsewhere; viewableBy and visibleFields take whatever they hold when each Trip is
     * constructed.
     */
    public static int ME = 1;
    public static int ALL_FRIENDS;
    public static int ALL;
    private int viewableBy = ALL_FRIENDS;
    private int visibleFields = ALL;

    /**
     * These values double as indexes into getTripTypeArray, so 0, 1 and 2 map to the routine, work
     * and leisure labels.
     */
    public static int ROUTINE = 0;
    public static int BUSINESS = 1;
    public static int LEISURE = 2;

    public static int NO_DRIVING = 1;
    public static int GROUP = 2;

    public Trip() {

    }

    /**
     * Collects the numeric and choice fields under the keys the form uses, boxing each value as
     * Long, Double or Integer according to the field's type; string fields are in getStringsForm.
     */
    public HashMap<String, Object> getForm() {
        HashMap<String, Object> form = new HashMap<String, Object>();
        form.put("travel_time", travelTime);
        form.put("distance_km", distanceKm);
        form.put("start_timestamp", startTimestamp / 1000);
        form.put("end_timestamp", endTimestamp / 1000);

        form.put("first_latitude", firstLatitude);
        form.put("first_longitude", firstLongitude);
        form.put("last_latitude", lastLatitude);
        form.put("last_longitude", lastLongitude);
        form.put("night_travel_time", nightTravelTime);

        form.put("idle_time", idleTime);

        form.put("accel_max_accel", accelMaxAccel);
        form.put("accel_max_brake", accelMaxBrake);
        form.put("accel_max_turn", accelMaxTurn);

        form.put("hard_cornering_events", hardCorneringEvents);
        form.put("hard_braking_events", hardBrakingEvents);
        form.put("abrupt_acceleration_events", abruptAccelerationEvents);

        form.put("idle_time", idleTime);

        form.put("average_speed", averageSpeed);

        form.put("vehiculum", vehiculumId);

        form.put("max_speed", maxSpeed);
        form.put("max_altitude", maxAltitude);

        form.put("safety", safety);
        form.put("economy", economy);

        /*
        * social objects
        * */
        form.put("trip_type", tripType);

        form.put("viewable_by", viewableBy);
        form.put("visible_fields", visibleFields);

        return form;
    }


    /**
     * String-only counterpart to getForm; values may be null, since timezone has no default and
     * the location setters accept null.
     */
    public HashMap<String, String> getStringsForm() {
        HashMap<String, String> stringForm = new HashMap<String, String>();

        stringForm.put("start_location_road", startLocationRoad);
        stringForm.put("start_location_region", startLocationRegion);
        stringForm.put("start_location_country", startLocationCountry);

        stringForm.put("end_location_road", endLocationRoad);
        stringForm.put("end_location_region", endLocationRegion);
        stringForm.put("end_location_country", endLocationCountry);

        stringForm.put("description", description);

        stringForm.put("timezone", timezone);

        return stringForm;
    }




    /*
     * Getters
     * */

    public VehicleUser getVehicleUser() {
        return vehicle;
    }

    public void setVehicleUser(VehicleUser vehicle) {
        this.vehicle = vehicle;
    }

    /**
     * Picks a label by what is filled in: road "Main St" with region "Porto" gives "Main St,
     * Porto"; an empty road with region "Porto" gives "Porto"; if both are null or empty, the
     * country is returned, or "" when the country is null.
     */
    public String getStartLocation(){
        if(startLocationRoad != null && startLocationRoad.length()>0 && startLocationRegion != null && startLocationRegion.length()>0){
            return startLocationRoad + ", " + startLocationRegion;
        }else{
            if((startLocationRoad == null || startLocationRoad.length() == 0) && (startLocationRegion == null || startLocationRegion.length() == 0)){
                if(startLocationCountry != null){
                    return startLocationCountry;
                }else{
                    return "";
                }
            }else{
                return (startLocationRoad != null && startLocationRoad.length() != 0)? startLocationRoad: startLocationRegion;
            }
        }
    }

    /**
     * Same fallback order as getStartLocation, applied to the end road, region and country.
     */
    public String getEndLocation(){
        if(endLocationRoad != null && endLocationRoad.length()>0 && endLocationRegion != null && endLocationRegion.length()>0){
            return endLocationRoad + ", " + endLocationRegion;
        }else{
            if((endLocationRoad == null || endLocationRoad.length() == 0) && (endLocationRegion == null || endLocationRegion.length() == 0)){
                if(endLocationCountry != null){
                    return endLocationCountry;
                }else{
                    return "";
                }
            }else{
                return (endLocationRoad != null && endLocationRoad.length() != 0)? endLocationRoad: endLocationRegion;
            }
        }
    }

    public long getStartTime() {
        return startTimestamp;
    }

    public long getEndTime() {
        return endTimestamp;
    }

    public String getStartDate() {
        return TimeHelper.getDateFromTimestamp(this.startTimestamp);
    }

    public String getEndDate() {
        return TimeHelper.getDateFromTimestamp(this.endTimestamp);
    }

    /**
     * Hours wrap at 24, so 90000 seconds (25 h) shows as 1 hour 0 minutes;
     * getTravelTimeWithUnitsButtons keeps the full hour count.
     */
    public String getTravelTimeWithUnits(Context context) {
        int min = (int) ((travelTime / 60) % 60);
        int hour = (int) ((travelTime / 3600) % 24);
        return String.format(context.getResources().getString(R.string.time_lbl),hour,min);
    }
    /**
     * Hours are not wrapped here: 90000 seconds gives hour 25 and min (90000 - 90000) / 60 = 0.
     */
    public String getTravelTimeWithUnitsButtons(Context context) {
        int hour = (int) ((travelTime) / 3600);
        int min = (int) ((travelTime - hour*3600) / 60);
        return String.format(context.getResources().getString(R.string.time_lbl),hour,min);
    }


    /**
     * tripType indexes the three-element label array, so any value outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTripTypeAsString(Context context){
        return getTripTypeArray(context)[tripType];
    }

    /**
     * Order must match ROUTINE, BUSINESS and LEISURE, since getTripTypeAsString uses tripType as
     * the index.
     */
    public String[] getTripTypeArray(Context context){
        return new String[] {context.getResources().getString(R.string.trip_type_routine),
                context.getResources().getString(R.string.trip_type_work),
                context.getResources().getString(R.string.trip_type_leisure)};
    }

    public String getStartLocationRoad() {
        return startLocationRoad;
    }

    public String getStartLocationRegion() {
        return startLocationRegion;
    }

    public String getStartLocationCountry() {
        return startLocationCountry;
    }

    public String getEndLocationRoad() {
        return endLocationRoad;
    }

    public String getEndLocationRegion() {
        return endLocationRegion;
    }

    public String getEndLocationCountry() {
        return endLocationCountry;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public double getDistanceKm() {
        return distanceKm;
    }

    public long getTravelTime() {
        return travelTime;
    }

    public int getTripType() {
        return tripType;
    }

    public int getSafety() {
        return safety;
    }

    public int getEconomy() {
        return economy;
    }

    /*
     * Setters
     * */
    public void setStartLocationRoad(String startLocationRoad) {
        this.startLocationRoad = startLocationRoad;
    }

    public void setStartLocationRegion(String startLocationRegion) {
        this.startLocationRegion = startLocationRegion;
    }

    public void setStartLocationCountry(String startLocationCountry) {
        this.startLocationCountry = startLocationCountry;
    }

    public void setEndLocationRoad(String endLocationRoad) {
        this.endLocationRoad = endLocationRoad;
    }

    public void setEndLocationRegion(String endLocationRegion) {
        this.endLocationRegion = endLocationRegion;
    }

    public void setEndLocationCountry(String endLocationCountry) {
        this.endLocationCountry = endLocationCountry;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setDistanceKm(double distanceKm) {
        this.distanceKm = distanceKm;
    }

    public void setTravelTime(long travelTime) {
        this.travelTime = travelTime;
    }

    public void setTripType(int tripType) {
        this.tripType = tripType;
    }

    public void setSafety(int safety) {
        this.safety = safety;
    }

    public void setEconomy(int economy) {
        this.economy = economy;
    }

    /**
     * Runs a fresh query on each call, ordered by ascending timestamp; the Sugar find arguments
     * are where clause, args, group by, order by and limit, with empty strings meaning none.
     */
    public List<Sample> getSampleList() {
        return Sample.find(Sample.class, "trip = ?", new String[]{String.format("%d", this.getId())}, "", "timestamp", "");
    }

    /**
     * Newest sample by timestamp; with no samples, get(0) on the empty result throws.
     */
    public Sample getLastSample() {
        return Sample.find(Sample.class, "trip = ?", new String[]{String.format("%d", this.getId())}, "", "timestamp DESC", "1").get(0);
    }

    /**
     * Newest sample whose instant_speed exceeds MIN_VALID_SPEED; throws if the trip has no such
     * sample.
     */
    public Sample getLastValidSample() {
        return Sample.find(Sample.class, "trip = ? AND instant_speed > ?", new String[]{String.format("%d", this.getId()), String.format("%d", MIN_VALID_SPEED)}, "", "timestamp DESC", "1").get(0);
    }

    /**
     * Selects rows whose id is above the last valid sample's id, so it relies on ids growing in
     * recording order, and then sorts them by timestamp.
     */
    public List<Sample> getInvalidSamples() {
        return Sample.find(Sample.class, "trip = ? AND id > ?", new String[]{String.format("%d", this.getId()), String.format("%d", this.getLastValidSample().getId())}, "", "timestamp", "");
    }

    public List<DrivingEvent> getDrivingEvents() {
        return DrivingEvent.find(DrivingEvent.class, "trip = ?", new String[]{String.format("%d", this.getId())}, "", "timestamp", "");
    }

    /**
     * Removes the trailing samples recorded after the last sample faster than MIN_VALID_SPEED and
     * takes the distance they added off distanceKm; it throws when no sample is valid, since
     * getLastValidSample does.
     */
    public void cut() {
        Sample lastValidSample = getLastValidSample();
        List<Sample> invalidSamples = this.getInvalidSamples();
        Sample previousSample = lastValidSample;
        // Walks the trailing samples as a chain starting at the last valid one: for last valid S
        // and trailing A then B, distanceKm drops by A-to-S plus B-to-A as given by getDistanceTo.
        for (ListIterator<Sample> iter = invalidSamples.listIterator(); iter.hasNext(); ) {
            Sample currentSample = iter.next();
            distanceKm = distanceKm - currentSample.getDistanceTo(previousSample);
            previousSample = currentSample;
        }
        // The reduced distance is saved while the trailing rows still exist; the distances can
        // only be measured before the delete below removes them.
        this.save();

        // Same id filter as getInvalidSamples, so exactly the rows whose distance was subtracted
        // are deleted.
        Sample.deleteAll(Sample.class, "trip = ? AND id > ?", String.format("%d", this.getId()), String.format("%d", lastValidSample.getId()));
    }




    /**
     * Oldest sample by timestamp; throws when the trip has no samples.
     */
    public Sample getFirstSample() {
        return Sample.find(Sample.class, "trip = ?", new String[]{String.format("%d", this.getId())}, "", "timestamp", "1").get(0);
    }

    public long countSamples() {
        return Sample.count(Sample.class, "trip = ?", new String[]{String.format("%d", this.getId())});
    }

    /**
     * Counts samples with instant_speed strictly above MIN_VALID_SPEED.
     */
    public long countValidSamples() {
        return Sample.count(Sample.class, "trip = ? AND instant_speed > ?", new String[]{String.format("%d", this.getId()), String.format("%d", MIN_VALID_SPEED)});
    }

    /**
     * Newest first, limited to TripsHelper.N_SAMPLES_TO_SHOW_ON_DRIVING rows.
     */
    public List<Sample> getLastSamples() {
        return Sample.find(Sample.class, "trip = ?", new String[]{String.format("%d", this.getId())}, "", "timestamp DESC", String.format("%d", TripsHelper.N_SAMPLES_TO_SHOW_ON_DRIVING));
    }

    /**
     * Loads every sample in timestamp order into the non-persisted sampleList field.
     */
    public void setSamplesList() {
        sampleList = Sample.find(Sample.class, "trip = ?", new String[]{String.format("%d", this.getId())}, "", "timestamp", "");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLastLatitude() {
        return lastLatitude;
    }
    public double getLastLongitude() {
        return lastLongitude;
    }

    public int getHardBrakingEvents() {
        return hardBrakingEvents;
    }

    public void setHardBrakingEvents(int hardBrakingEvents) {
        this.hardBrakingEvents = hardBrakingEvents;
    }

    public int getHardCorneringEvents() {
        return hardCorneringEvents;
    }

    public void setHardCorneringEvents(int hardCorneringEvents) {
        this.hardCorneringEvents = hardCorneringEvents;
    }

    public int getAbruptAccelerationEvents() {
        return abruptAccelerationEvents;
    }

    public void setAbruptAccelerationEvents(int abruptAccelerationEvents) {
        this.abruptAccelerationEvents = abruptAccelerationEvents;
    }

    public int getNumberOfStops() {
        return numberOfStops;
    }

    public void setNumberOfStops(int numberOfStops) {
        this.numberOfStops = numberOfStops;
    }

    public long getVehiculumId() {
        return vehiculumId;
    }

    public void setVehiculumId(long vehiculumId) {
        this.vehiculumId = vehiculumId;
    }

    public int getViewableBy() {
        return viewableBy;
    }

    public void setViewableBy(int viewableBy) {
        this.viewableBy = viewableBy;
    }

    public int getVisibleFields() {
        return visibleFields;
    }

    public void setVisibleFields(int visibleFields) {
        this.visibleFields = visibleFields;
    }

    public void setLastLatitude(double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }




    public void setLastLongitude(double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public double getFirstLatitude() {
        return firstLatitude;
    }

    public void setFirstLatitude(double firstLatitude) {
        this.firstLatitude = firstLatitude;
    }

    public double getFirstLongitude() {
        return firstLongitude;
    }

    public void setFirstLongitude(double firstLongitude) {
        this.firstLongitude = firstLongitude;
    }

    /**
     * The counter changes only in memory; save() or update is needed to store it.
     */
    public void incrementHardBrakingEvents() {

        this.hardBrakingEvents++;
    }

    public void incrementHardCorneringEvents() {
        this.hardCorneringEvents++;
    }

    public void incrementAbruptAccelerationEvents() {
        this.abruptAccelerationEvents++;
    }


    public long getIdleTime() {
        return idleTime;
    }

    /**
     * Same wrap as getTravelTimeWithUnits: hours are taken modulo 24.
     */
    public String getIdleTimeWithUnits(Context context) {
        int min = (int) ((idleTime / 60) % 60);
        int hour = (int) ((idleTime / 3600) % 24);
        return String.format(context.getResources().getString(R.string.time_lbl),hour,min);
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public double getCo2EmissionsG() {
        return co2EmissionsG;
    }

    public void setCo2EmissionsG(double co2EmissionsG) {
        this.co2EmissionsG = co2EmissionsG;
    }

    public double getCo2Emissions() {
        return co2Emissions;
    }

    public void setCo2Emissions(double co2Emissions) {
        this.co2Emissions = co2Emissions;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    /**
     * Rounds to whole meters, so 123.6 becomes "124 m".
     */
    public String getMaxAltitudeWithUnitsMeters() {
        return String.format("%.0f m", maxAltitude);
    }

    /**
     * Converts with ConvertUnitsHelper, then rounds to a whole number before the unit suffix.
     */
    public String getMaxAltitudeWithUnitsFoot() {
        return String.format("%.0f p\u00e9s", ConvertUnitsHelper.convertMetersToFeet(maxAltitude));
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }


    public double getAccelMaxAccel() {
        return accelMaxAccel;
    }

    /**
     * Fills the units_g_force resource pattern with the stored value; the brake and turn variants
     * below do the same.
     */
    public String getAccelMaxAccelWithUnits(Context context) {
        return String.format(context.getResources().getString(R.string.units_g_force), accelMaxAccel);
    }

    public void setAccelMaxAccel(double accelMaxAccel) {
        this.accelMaxAccel = accelMaxAccel;
    }

    public double getAccelMaxBrake() {
        return accelMaxBrake;
    }

    public String getAccelMaxBrakeWithUnits(Context context) {
        return String.format(context.getResources().getString(R.string.units_g_force), accelMaxBrake);
    }

    public void setAccelMaxBrake(double accelMaxBrake) {
        this.accelMaxBrake = accelMaxBrake;
    }

    public double getAccelMaxTurn() {
        return accelMaxTurn;
    }

    public String getAccelMaxTurnWithUnits(Context context) {
        return String.format(context.getResources().getString(R.string.units_g_force), accelMaxTurn);
    }

    public void setAccelMaxTurn(double accelMaxTurn) {
        this.accelMaxTurn = accelMaxTurn;
    }

    /**
     * Coordinates must be copied first because the geocoding steps read
     * firstLatitude/lastLatitude; needs at least one stored sample, and Geocoder.getFromLocation
     * blocks while it looks up each point.
     */
    public void setStartAndEndLocation(Context context) {
        setStartAndEndLocationCoordinates();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        setStartLocationName(geocoder);
        setEndLocationName(geocoder);
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public SamplesInformation getSamples() {
        return samples;
    }

    public void setSamples(SamplesInformation samples) {
        this.samples = samples;
    }

    /**
     * Non-static inner class, so each instance holds a reference to an enclosing Trip.
     */
    public class VehicleUser {
        private int id;
        private Vehicle vehicle;
    
        public int getId() {
          return id;
        }
    
        public void setId(int id) {
          this.id = id;
        }
    
        public Vehicle getVehicle() {
          return vehicle;
        }
    
        public void setVehicle(Vehicle vehicle) {
          this.vehicle = vehicle;
        }
      }


    /**
     * Takes the first non-null of locality, sub-locality, admin area and sub-admin area, falling
     * back to "" when all are null.
     */
    private String getRegionFromAddress(Address location) {
        if (location.getLocality() != null) {
            return location.getLocality();
        }
        if (location.getSubLocality() != null) {
            return location.getSubLocality();
        }
        if (location.getAdminArea() != null) {
            return location.getAdminArea();
        }
        if (location.getSubAdminArea() != null) {
            return location.getSubAdminArea();
        }
        return "";
    }
    /**
     * Fills only the start road, region and country that are still null or empty, so names already
     * set are kept; an IOException leaves all three unchanged.
     */
    private void setStartLocationName(Geocoder geocoder) {
        List<Address> locations_first;
        try {
            // Asks for at most one address at the first coordinates; a null or empty result
            // changes nothing.
            locations_first = geocoder.getFromLocation(firstLatitude, firstLongitude, 1);

            if (locations_first != null && locations_first.size() > 0) {
                Address location = locations_first.get(0);
                if (this.startLocationRoad == null || this.startLocationRoad.equals("")) {
                    // The first address line is stored as the road, which may hold more than the
                    // street name.
                    this.startLocationRoad = location.getAddressLine(0);
                }
                if (this.startLocationRegion == null || this.startLocationRegion.equals("")) {

                    this.startLocationRegion = getRegionFromAddress(location);
                }
                if (this.startLocationCountry == null || this.startLocationCountry.equals("")) {
                    // getCountryName can be null, and getStartLocation then falls back to "".
                    this.startLocationCountry = location.getCountryName();
                }

            }
        } catch (IOException e) {
            // geocoding failed; the start location names stay as they are
        }
    }

    /**
     * Mirror of setStartLocationName for the end coordinates and end fields.
     */
    private  void setEndLocationName(Geocoder geocoder) {
        List<Address> locations_last;
        try {
            locations_last = geocoder.getFromLocation(lastLatitude, lastLongitude, 1);

            if (locations_last != null && locations_last.size() > 0) {
                Address location = locations_last.get(0);
                if (this.endLocationRoad == null || this.endLocationRoad.equals("")) {
                    this.endLocationRoad = location.getAddressLine(0);
                }
                if (this.endLocationRegion == null || this.endLocationRegion.equals("")) {
                    this.endLocationRegion = getRegionFromAddress(location);
                }
                if (this.endLocationCountry == null || this.endLocationCountry.equals("")) {
                    this.endLocationCountry = location.getCountryName();
                }
            }
        } catch (IOException e) {
            // geocoding failed; the end location names stay as they are
        }
    }

    /**
     * Needs at least one stored sample, since getFirstSample and getLastSample index the first
     * result; with a single sample, start and end coordinates come out equal.
     */
    public void setStartAndEndLocationCoordinates() {
        Sample firstSample = this.getFirstSample();
        Sample lastSample = this.getLastSample();

        if (firstSample != null) {
            this.firstLatitude = firstSample.getLocationLatitude();
            this.firstLongitude = firstSample.getLocationLongitude();
            this.lastLatitude = lastSample.getLocationLatitude();
            this.lastLongitude = lastSample.getLocationLongitude();
        }
    }



    public boolean isFinished() {
        return isFinished;
    }

    public void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setIsSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getNightTravelTime() {
        return nightTravelTime;
    }

    public void setNightTravelTime(long nightTravelTime) {
        this.nightTravelTime = nightTravelTime;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getNum_comments() {
        return num_comments;
    }

    public void setNum_comments(int num_comments) {
        this.num_comments = num_comments;
    }

    public int getNum_likes() {
        return num_likes;
    }

    public void setNum_likes(int num_likes) {
        this.num_likes = num_likes;
    }


    public Social.LikeUser[] getLikeUsers() {
        return likeUsers;
    }

    public Social.CommentUser[] getCommentUsers() {
        return commentUsers;
    }

    /**
     * Names and values must be the same length and non-empty, and are paired by position.
     */
    public void update(String[] names, String[] values) {

        String fields = "";

        // Builds the SET list: names {"description","trip_type"} give "description=?,trip_type=?",
        // so the statement becomes UPDATE trip SET description=?,trip_type=? WHERE id=<this id>.
        for(int i = 0; i<names.length;i++){
            fields += String.format("%s=?",names[i]);
            if(i+1<names.length){
                fields+=",";
            }
        }

        // Writes straight to the table; this object's fields keep their old values, so a later
        // save() would write those old values back unless the fields are set too.
        Trip.executeQuery(String.format("UPDATE %s SET %s WHERE id=%d", "trip",fields,this.getId()),values);
    }

    /**
     * Single-column form of update, wrapping the pair into one-element arrays.
     */
    public void update(String name, String value) {

        String[] names = {name};
        String[] values= {value};

        update(names,values);
    }
}
