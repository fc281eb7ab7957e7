/*
 * Notification message model holding server fields plus a nested NewValues object with report
 * statistics. messageType holds one of the string codes "0" to "6" and decides what each
 * translation method returns. Insurance and inspection map to string resource IDs for due today,
 * due tomorrow and expired, and every other type maps to -1. getMessageDefaultTranslation builds
 * display text for every type from resources, the sender name, trip timestamps and report figures.
 * Almost all of these methods call messageType.equals, so messageType must be set before any of
 * them runs.
 */
package com.melvolor.autobud.models;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.StringHelper;
import com.melvolor.autobud.helpers.TimeHelper;
import com.melvolor.autobud.helpers.UnitLocale;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;

import java.util.Locale;

public class Message {
	/**
	 * Each code is compared to messageType with equals, so the server must send exactly these
	 * strings; "02", for example, matches no type.
	 */
	public static String INSURANCE = "0";
	public static String INSPECTION = "1";
	public static String GENERIC = "2";
	public static String TRIP_COMMENT = "3";
	public static String TRIP_LIKE = "4";
	public static String MONTHLY_PROGRESS = "5";
	public static String FRIEND_JOINED_FACEBOOK = "6";

	private static final int MONTHLY_NOTIFICATION_SAFETY_INCREASE = 0;
	private static final int MONTHLY_NOTIFICATION_SAFETY_DECREASE = 1;
	private static final int MONTHLY_NOTIFICATION_ECONOMY_INCREASE = 2;
	private static final int MONTHLY_NOTIFICATION_ECONOMY_DECREASE = 3;
	private static final int MONTHLY_NOTIFICATION_NO_CHANGE = 4;


	/**
	 * Read only by the MONTHLY_PROGRESS branch of getMessageDefaultTranslation, which dereferences
	 * it directly, so it must be non-null for those messages.
	 */
	private NewValues newValues;
	private Long reportEndDate;
	private Long reportStartDate;
	/**
	 * 0 selects the weekly report heading in getMessageDefaultTranslation; any other value selects
	 * the monthly heading.
	 */
	private int reportType;
	private Long tripEndTimestamp;
	private Long userId;
	private Friend.Relationship relationship;
	private Long tripId;
	private Long tripUserId;
	private String userName;
	private String userPhoto;
	private String vehicle;

	private Long date;
	private Boolean snoozed;
	private String resourceUri;
	private Long objectDate;
	private int id;
	private String messageText;
	private Boolean ignored;
	private String messageType;


	public NewValues getNewValues() {
		return newValues;
	}

	public void setNewValues(NewValues newValues) {
		this.newValues = newValues;
	}

	public Long getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(Long reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public Long getReportStartDate() {
		return reportStartDate;
	}

	public void setReportStartDate(Long reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	/**
	 * A missing timestamp becomes 0L, so callers can unbox the result without a null check.
	 */
	public Long getTripEndTimestamp() {
		if(tripEndTimestamp == null)
			return 0L;
		return tripEndTimestamp;
	}

	public void setTripEndTimestamp(Long tripEndTimestamp) {
		this.tripEndTimestamp = tripEndTimestamp;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Friend.Relationship getRelationship() {
		return relationship;
	}

	public void setRelationship(Friend.Relationship relationship) {
		this.relationship = relationship;
	}

	public Long getTripId() {
		return tripId;
	}

	public void setTripId(Long tripId) {
		this.tripId = tripId;
	}

	/**
	 * A missing trip owner becomes -1L, which the trip comment methods compare against the current
	 * user's ID.
	 */
	public Long getTripUserId() {
		if(tripUserId == null)
			return -1L;
		return tripUserId;
	}

	public void setTripUserId(Long tripUserId) {
		this.tripUserId = tripUserId;
	}

	/**
	 * A missing name becomes "", so String.format inserts nothing instead of the text "null".
	 */
	public String getUserName() {
		if(userName == null)
			return "";
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

	public Boolean getSnoozed() {
		return snoozed;
	}

	public void setSnoozed(Boolean snoozed) {
		this.snoozed = snoozed;
	}

	public String getResourceUri() {
		return resourceUri;
	}

	public void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	}

	public Long getObjectDate() {
		return objectDate;
	}

	public void setObjectDate(Long objectDate) {
		this.objectDate = objectDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public Boolean getIgnored() {
		return ignored;
	}

	public void setIgnored(Boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * Only insurance and inspection messages have an action; a null messageType throws
	 * NullPointerException here.
	 */
	public Boolean hasAction() {
		if(messageType.equals(Message.INSURANCE) || messageType.equals(Message.INSPECTION))
			return true;
		return false;
	}
	
	/**
	 * Returns a string resource ID for insurance or inspection and -1 for any other type, so
	 * callers must check for -1 before resolving it.
	 */
	public int getMessageNearTranslationToday() {
		if(messageType.equals(Message.INSURANCE))
    		return R.string.notification_item_notification_type_insurance_expire_today;
    	else if(messageType.equals(Message.INSPECTION))
    		return R.string.notification_item_notification_type_inspection_due_today;
    	
    	return -1;
	}
	
	public int getMessageNearTranslationTomorrow() {
		if(messageType.equals(Message.INSURANCE))
    		return R.string.notification_item_notification_type_insurance_expire_tomorrow;
    	else if(messageType.equals(Message.INSPECTION))
    		return R.string.notification_item_notification_type_inspection_due_tomorrow;
    	
    	return -1;
	}
	
	/**
	 * When the current user is not the trip owner, the "also commented" text with only the
	 * commenter's name is used; otherwise the text also includes the trip end date. Either result
	 * is styled through StringHelper with the given font asset. UserHelper.getUser must return a
	 * user here.
	 */
	public SpannableStringBuilder getTripCommentMessageDefaultTranslation(Context context) {
		if(UserHelper.getUser(context).getId() != getTripUserId().longValue())
    		return StringHelper.getFormattedMessage(context,String.format(context.getResources().getString(R.string.also_commented_trip),getUserName()),"fonts/AhmetAltun-HalisR-Medium.otf",-1);
    	else
    		return StringHelper.getFormattedMessage(context,String.format(context.getResources().getString(R.string.comment_trip),getUserName(),TimeHelper.getDateFromTimestampFormated(tripEndTimestamp)),"fonts/AhmetAltun-HalisR-Medium.otf",-1);
	}
	
	/**
	 * daysLeft is used only by the insurance and inspection branches, and showMore only by the
	 * monthly progress branch. Any unmatched type returns "".
	 */
	public String getMessageDefaultTranslation(Context context,int daysLeft,boolean showMore) {
    	if(messageType.equals(Message.INSURANCE))
    		return String.format(context.getResources().getString(R.string.notification_item_notification_type_insurance_with_in),daysLeft);
    	else if(messageType.equals(Message.INSPECTION))
    		return String.format(context.getResources().getString(R.string.notification_item_notification_type_inspection_with_in),daysLeft);
    	else if(messageType.equals(Message.GENERIC)) {
    	        String text = "";
                // The message text is the name of a string resource
                int resId=context.getResources().getIdentifier(getMessageText().toLowerCase(Locale.ROOT), "string", context.getPackageName());
                if (resId!=0) {
                    // This one resource takes a formatted distance argument: imperial locales get
                    // 1500.0 in the miles format, all others 24000.0 in the kilometers format. If
                    // the unit format renders 1500.0 as 1500.00, the replace trims it to 1500;
                    // note that the replace applies to the whole resulting sentence.
                    if(getMessageText().toLowerCase(Locale.ROOT).equals("washable_air_filter"))
                        if(UnitLocale.getDefault() == UnitLocale.Imperial)
                            text = String.format(context.getResources().getString(resId), String.format(context.getResources().getString(R.string.units_miles).toLowerCase(),1500.0)).replace(".00","");
                        else
                            text = String.format(context.getResources().getString(resId),String.format(context.getResources().getString(R.string.units_kilometers).toLowerCase(),24000.0)).replace(".00","");
                    else
                        text = context.getResources().getString(resId);
                } else
                    text = "0";

                return text;
    	} else if(messageType.equals(Message.TRIP_COMMENT)) {
    		// Same ownership check as getTripCommentMessageDefaultTranslation, but returns plain
    		// text without font styling.
    		if(UserHelper.getUser(context).getId() != getTripUserId().longValue())
        		return String.format(context.getResources().getString(R.string.also_commented_trip),getUserName());
        	else
        		return String.format(context.getResources().getString(R.string.comment_trip),getUserName(),TimeHelper.getDateFromTimestampFormated(tripEndTimestamp));
    	} else if(messageType.equals(Message.TRIP_LIKE)) {
    		// The getter is used here, so a missing end timestamp is formatted as 0 instead of
    		// failing.
    		return String.format(context.getResources().getString(R.string.notification_item_type_like),getUserName(),TimeHelper.getDateFromTimestampFormated(getTripEndTimestamp()));
    	} else if(messageType.equals(Message.FRIEND_JOINED_FACEBOOK)) {
			return String.format(context.getResources().getString(R.string.notification_item_type_friend_joined_facebook),getUserName());
		} else if(messageType.equals(Message.MONTHLY_PROGRESS)) {
			// The heading is wrapped in '#' markers and followed by a newline, giving
			// "#heading#\n". reportType 0 selects the weekly text and any other value the monthly
			// text, with both dates formatted the same way.
			String message = "#"+ (reportType == 0 ?String.format(context.getResources().getString(R.string.notification_item_type_weekly_report)
									,TimeHelper.getDateFromTimestampFormatedMedium(getReportStartDate()),TimeHelper.getDateFromTimestampFormatedMedium(getReportEndDate()))
							:String.format(context.getResources().getString(R.string.notification_item_type_monthly_report)
									,TimeHelper.getDateFromTimestampFormatedMedium(getReportStartDate()),TimeHelper.getDateFromTimestampFormatedMedium(getReportEndDate())));
			message += "#\n";

			// The float trip count is truncated by the int cast, so 3.9 trips shows as 3.
			message += context.getResources().getString(R.string.trips) + ": "+ (int)newValues.getTotalTrips() + "\n";
			message += context.getResources().getString(R.string.distance) + ": "+ UserUnitsHelper.getDistanceWithoutDecimalUnits(context,newValues.getTotalDistance()) + "\n";
			message += context.getResources().getString(R.string.time) + ": "+ TimeHelper.getTravelTimeWithUnitsButtons(context,newValues.getTotalTime()) + "\n";
			message += context.getResources().getString(R.string.idle_time) + ": "+ TimeHelper.getTravelTimeWithUnitsButtons(context,newValues.getIdleTime()) + "\n";
			// With showMore, three more lines follow: the event count (the sum of the three event
			// counters), the average speed, and the score truncated to an int. The score line has
			// no trailing newline, whereas without showMore the text ends in "\n".
			if(showMore) {

				message += context.getResources().getString(R.string.number_events) + ": "+ newValues.getTotalNumberEvents()+ "\n";
				message += context.getResources().getString(R.string.avg_speed) + ": "+ UserUnitsHelper.getSpeed(context, newValues.getAvgSpeed())+ "\n";
				message +=  context.getResources().getString(R.string.score) + ": "+ (int)newValues.getAvgScore();

			}

			return message;
		}
    	
    	return "";
    }
	
	/**
	 * Resource ID for the expired text of insurance or inspection messages; -1 for any other type.
	 */
	public int getMessageDueTranslation() {
		if(messageType.equals(Message.INSURANCE))
    		return R.string.notification_item_notification_type_insurance_expired;
    	else if(messageType.equals(Message.INSPECTION))
    		return R.string.notification_item_notification_type_inspection_expired;
    	
    	return -1;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing Message. It holds the
	 * aggregate figures of a weekly or monthly report.
	 */
	public class NewValues {

		private double avgSafety;
		private double avgScore;
		private int idleTime;
		private int totalTime;
		private double totalDistance;
		private float totalTrips;

		private double avgSconomy;
		private double avgSpeed;
		private int numAbruptAccelerationEvents;
		private int numHardBreakingEvents;
		private int numHardCorneringEvents;
		private double abruptAccelerationEventsPerKm;
		private double hardBreakingEventsPerKm;
		private double hardCorneringEventsPerKm;


		public double getAbruptAccelerationEventsPerKm() {
			return abruptAccelerationEventsPerKm;
		}

		public void setAbruptAccelerationEventsPerKm(double abruptAccelerationEventsPerKm) {
			this.abruptAccelerationEventsPerKm = abruptAccelerationEventsPerKm;
		}

		public double getAvgSconomy() {
			return avgSconomy;
		}

		public void setAvgSconomy(double avgSconomy) {
			this.avgSconomy = avgSconomy;
		}

		public double getAvgSafety() {
			return avgSafety;
		}

		public void setAvgSafety(double avgSafety) {
			this.avgSafety = avgSafety;
		}

		public double getAvgScore() {
			return avgScore;
		}

		public void setAvgScore(double avgScore) {
			this.avgScore = avgScore;
		}

		public double getAvgSpeed() {
			return avgSpeed;
		}

		public void setAvgSpeed(double avgSpeed) {
			this.avgSpeed = avgSpeed;
		}

		public double getHardBreakingEventsPerKm() {
			return hardBreakingEventsPerKm;
		}

		public void setHardBreakingEventsPerKm(double hardBreakingEventsPerKm) {
			this.hardBreakingEventsPerKm = hardBreakingEventsPerKm;
		}

		public double getHardCorneringEventsPerKm() {
			return hardCorneringEventsPerKm;
		}

		public void setHardCorneringEventsPerKm(double hardCorneringEventsPerKm) {
			this.hardCorneringEventsPerKm = hardCorneringEventsPerKm;
		}

		public int getIdleTime() {
			return idleTime;
		}

		public void setIdleTime(int idleTime) {
			this.idleTime = idleTime;
		}

		public int getNumAbruptAccelerationEvents() {
			return numAbruptAccelerationEvents;
		}

		public void setNumAbruptAccelerationEvents(int numAbruptAccelerationEvents) {
			this.numAbruptAccelerationEvents = numAbruptAccelerationEvents;
		}

		public int getNumHardBreakingEvents() {
			return numHardBreakingEvents;
		}

		public void setNumHardBreakingEvents(int numHardBreakingEvents) {
			this.numHardBreakingEvents = numHardBreakingEvents;
		}

		public int getNumHardCorneringEvents() {
			return numHardCorneringEvents;
		}

		public void setNumHardCorneringEvents(int numHardCorneringEvents) {
			this.numHardCorneringEvents = numHardCorneringEvents;
		}

		public double getTotalDistance() {
			return totalDistance;
		}

		public void setTotalDistance(double totalDistance) {
			this.totalDistance = totalDistance;
		}

		public int getTotalTime() {
			return totalTime;
		}

		public void setTotalTime(int totalTime) {
			this.totalTime = totalTime;
		}

		public float getTotalTrips() {
			return totalTrips;
		}

		public void setTotalTrips(float totalTrips) {
			this.totalTrips = totalTrips;
		}

		/**
		 * The int sum of the three event counters; for example, 2 abrupt accelerations, 1 hard
		 * braking and 0 hard cornering give 3.
		 */
		public int getTotalNumberEvents(){
			return numAbruptAccelerationEvents+ numHardBreakingEvents+ numHardCorneringEvents;
		}
	}
}
