/*
 * Request body for patching a trip. It is built only from a Trip, copying the start and end
 * location parts, the description, trip type, visibility settings and vehicle ID.
 */
package com.melvolor.autobud.models;

public class PatchTripBody {
  private String startLocationCountry;
  private String startLocationRegion;
  private String startLocationRoad;
  private String endLocationCountry;
  private String endLocationRegion;
  private String endLocationRoad;
  private String description;
  private int viewableBy;
  private int visibleFields;
  private int tripType;
  private long vehicleId;

	/**
	 * Values are copied once at construction, so later changes to the Trip are not reflected in
	 * this body.
	 */
	public PatchTripBody(Trip trip) {
		this.startLocationCountry = trip.getStartLocationCountry();
		this.startLocationRegion = trip.getStartLocationRegion();
		this.startLocationRoad = trip.getStartLocationRoad();
		this.endLocationCountry = trip.getEndLocationCountry();
		this.endLocationRegion = trip.getEndLocationRegion();
		this.endLocationRoad = trip.getEndLocationRoad();
		this.description = trip.getDescription();
		this.tripType = trip.getTripType();
		this.viewableBy = trip.getViewableBy();
		this.visibleFields = trip.getVisibleFields();
		this.vehicleId = trip.getVehiculumId();	
	}
  
}
