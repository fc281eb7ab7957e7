/*
 * Holds one user's profile, driving totals, notification counts, and linked photo, vehicle and
 * badge data as a mutable bean with getters and setters. Three nested non-static classes, Badges,
 * DefaultVehicle and FacebookUser, carry the list, vehicle and photo parts, and each of their
 * instances keeps a reference to the User that created it. Two methods build display strings from
 * Android string resources, and getPhotoToShow picks between the linked photo and photoUri
 * according to the facebookPhoto flag. No method here validates or copies what it is given.
 */
package com.melvolor.autobud.models;

import android.content.Context;

import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;

import java.util.List;

public class User {

	/**
	 * Of all the fields in this class, only id carries this serialization annotation.
	 */
	@DrivianRestApi.IncludeInSerialization
	private long id;
	private String name;
	private int safety;
	private int economy;
	private int totalTrips;
	/**
	 * Treated as seconds by getTotalTimeWithUnits, which divides it by 3600 and 60 to get hours
	 * and minutes.
	 */
	private int totalTime;
    private float totalDistance;

	private int messNNotif;
	private int requestsNNotif;
	private int socialNNotif;

	private FacebookUser facebookUser;
    private DefaultVehicle defaultVehicle;

	/**
	 * Selects the photo source in getPhotoToShow; when true, facebookUser must be non-null because
	 * it is dereferenced there without a check.
	 */
	private boolean facebookPhoto;

    private String photo;
	private String photoUri;
	private String photoIco;

    private Settings settings;
	private String gcmToken;
	private double maxAccel;
	private double maxSpeed;
    private double averageSpeed;
	private String email;
	private String gender;
	private String country;
	private boolean purchasedAndroidApp;
	private String rank;
	/**
	 * Holds the list exactly as passed to setBadges, and getBadges returns that same reference, so
	 * changes made through it affect this user.
	 */
	private List<Badges> badges;
	private boolean isTester;

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

    public double getMaxAccel() {
        return maxAccel;
    }

    public void setMaxAccel(double maxAccel) {
        this.maxAccel = maxAccel;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

    public FacebookUser getFacebookUser() {
        return facebookUser;
    }

    /**
     * Boxes the primitive flag, so the result is never null and always equals hasFacebookPhoto().
     */
    public Boolean getFacebookPhoto() {
        return facebookPhoto;
    }

	/**
	 * Splits the seconds into whole hours and leftover whole minutes, dropping any remaining
	 * seconds; for example 7384 gives 7384 / 3600 = 2 hours and (7384 % 3600) / 60 = 184 / 60 = 3
	 * minutes. The time_lbl resource must accept hours then minutes as its two format arguments,
	 * in that order.
	 */
	public String getTotalTimeWithUnits(Context context) {
		int hours = totalTime / 3600;
		int minute = (totalTime % 3600) / 60;
		return String.format(context.getResources().getString(R.string.time_lbl), hours, minute);
	}

	/**
	 * When facebookPhoto is true it returns the linked photo, or null if that photo is null; when
	 * false it returns photoUri, which may also be null. The photo field set through setPhoto is
	 * not consulted here.
	 */
	public String getPhotoToShow() {
		if (facebookPhoto) {
			if (facebookUser.getPhoto() != null) {
				return facebookUser.getPhoto();
			}
		} else {
			return photoUri;
		}
		return null;
	}

	public String getName() {
		return name;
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

	public int getTotalTime() {
		return totalTime;
	}

	public float getTotalDistance() {
		return totalDistance;
	}

	public boolean hasFacebookPhoto() {
		return facebookPhoto;
	}

    public void setPhoto(String photo) {
        this.photo = photo;
    }

	public void setFacebookUser(FacebookUser facebookUser) {
		this.facebookUser = facebookUser;
	}

	public void setSafety(int safety) {
		this.safety = safety;
	}

	public void setEconomy(int economy) {
		this.economy = economy;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTotalTrips(int totalTrips) {
		this.totalTrips = totalTrips;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

    public void setTotalDistance(float totalDistance) {
        this.totalDistance = totalDistance;
    }

	public void setFacebookPhoto(boolean facebookPhoto) {
		this.facebookPhoto = facebookPhoto;
	}

    public DefaultVehicle getDefaultVehicle() {
        return defaultVehicle;
    }

    public void setDefaultVehicle(DefaultVehicle defaultVehicle) {
        this.defaultVehicle = defaultVehicle;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

	/**
	 * Passes the double maxAccel as the only format argument of units_g_force, so that resource
	 * needs a placeholder that accepts a floating-point value.
	 */
	public String getMaxAccelWithUnits(Context context)
	{
		return String.format(context.getResources().getString(R.string.units_g_force), maxAccel);
	}

	public int getMessNNotif() {
		return messNNotif;
	}

	public void setMessNNotif(int messNNotif) {
		this.messNNotif = messNNotif;
	}

	public int getSocialNNotif() {
		return socialNNotif;
	}

	public void setSocialNNotif(int socialNNotif) {
		this.socialNNotif = socialNNotif;
	}

	public int getRequestsNNotif() {
		return requestsNNotif;
	}

	public void setRequestsNNotif(int requestsNNotif) {
		this.requestsNNotif = requestsNNotif;
	}

	public boolean isTester() {
		return isTester;
	}

	public void setTester(boolean isTester) {
		this.isTester = isTester;
	}

	public List<Badges> getBadges() {
		return badges;
	}

	public void setBadges(List<Badges> badges) {
		this.badges = badges;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public boolean isPurchasedAndroidApp() {
		return purchasedAndroidApp;
	}

	public void setPurchasedAndroidApp(boolean purchasedAndroidApp) {
		this.purchasedAndroidApp = purchasedAndroidApp;
	}

	public String getPhotoIco() {
		return photoIco;
	}


	/**
	 * As a non-static inner class, every instance needs an enclosing User and is created as
	 * user.new Badges().
	 */
	public class Badges {
		private String badgeKey;
		private int id;
		private boolean wasSeen;
		private String resourceUri;

		public String getBadgeKey() {
			return badgeKey;
		}

		public void setBadgeKey(String badgeKey) {
			this.badgeKey = badgeKey;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public boolean wasSeen() {
			return wasSeen;
		}

		public void setWasSeen(boolean wasSeen) {
			this.wasSeen = wasSeen;
		}

		public String getResourceUri() {
			return resourceUri;
		}

		public void setResourceUri(String resourceUri) {
			this.resourceUri = resourceUri;
		}
	}

    /**
     * Pairs a Vehicle with a nullable Integer permission type; both getters return the stored
     * references unchanged.
     */
    public class DefaultVehicle {
        private Vehicle vehicle;
        private Integer userPermissionType;

        public Integer getUserPermissionType() {
            return userPermissionType;
        }

        public Vehicle getVehicle() {
            return vehicle;
        }

        public void setVehicle(Vehicle vehicle) {
            this.vehicle = vehicle;
        }

        public void setUserPermissionType(Integer userPermissionType) {
            this.userPermissionType = userPermissionType;
        }
    }
    public class FacebookUser {
        private String photo;


        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

    }
}
