/*
 * Describes a vehicle and its catalogue specs as Sugar ORM @Table records, together with the
 * nested VehiculumSpecs, Make and Model records. Saving runs top-down: Vehicle.save calls
 * VehiculumSpecs.save, which writes the Make and the Model before the specs, and only then is the
 * vehicle itself written, so each record is stored after the records it refers to. Several getters
 * take a Context to replace placeholder make or model names with localized strings.
 */
package com.melvolor.autobud.models;

import android.content.Context;

import com.melvolor.autobud.R;
import com.orm.SugarRecord;
import com.orm.dsl.NotNull;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

@Table
public class Vehicle {
	/**
	 * A primitive long, so an unset id reads as 0 rather than null.
	 */
	@NotNull
	@Unique
	private long id;

	private String resourceUri;

	private String model;

    private VehiculumSpecs vehiculumSpecs;

	private Integer vehiculumType;

    private Integer totalTrips;
    private Double totalTime;

    private Integer economy;
    private Integer safety;

	private Long insuranceExpirationDate;
	private Long inspectionDate;
    private String notes;
    private String year;
	private String bluetoothIdentifier;
	private String bluetoothName;
	public String getResourceUri() {
		return resourceUri;
	}

	public void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	}

	/**
	 * Returns this so that creation and id assignment can be chained, as in new
	 * Vehicle().setId(5).
	 */
	public Vehicle setId(long id) {
		this.id = id;
		return this;
	}

    public long getId() {
        return id;
    }

    public void setTotalTime(Double totalTime) {
        this.totalTime = totalTime;
    }

    public Double getTotalTime() {
        return totalTime;
    }

    /**
     * With an int argument Java picks this overload and boxes the value; an Integer argument picks
     * the overload below, which also accepts null. setVehiculumType has the same int and Integer
     * pairing.
     */
    public void setTotalTrips(int totalTrips) {
        this.totalTrips = totalTrips;
    }

    public Integer getTotalTrips() {
        return totalTrips;
    }

    public void setVehiculumType(int vehiculumType) {
        this.vehiculumType = vehiculumType;
    }

    public Integer getVehiculumType() {
        return vehiculumType;
    }

    public void setModel(String model) {
        this.model = model;
    }

	/**
	 * Calls equalsIgnoreCase on model without a null check, so model must be set; a model of
	 * "Vehicle" in any letter case becomes the localized default_vehicle text, and anything else
	 * is returned as stored.
	 */
	public String getModel(Context context) {
        if (model.equalsIgnoreCase("vehicle")) {
            return context.getResources().getString(R.string.default_vehicle);
        } else
            return model;
    }

	public void setVehiculumType(Integer vehiculumType) {
		this.vehiculumType = vehiculumType;
	}

	public void setTotalTrips(Integer totalTrips) {
		this.totalTrips = totalTrips;
	}

	private String make;

	/**
	 * Here the placeholder is "default", and it maps to the vehicle resource rather than to
	 * default_vehicle; make must be non-null.
	 */
	public String getMake(Context context) {
        if (make.equalsIgnoreCase("default"))
        {
            return context.getResources().getString(R.string.vehicle);
        }
        else
            return make;
    }

	public void setMake(String make) {
		this.make = make;
	}

	/**
	 * Uses the raw fields, not getMake or getModel, so make "X" with model "vehicle" yields "X
	 * vehicle"; only a make of "default" switches to the default_vehicle text, whatever the model.
	 */
	public String getMakeModel(Context context) {
        if (make.equalsIgnoreCase("default"))
            return context.getResources().getString(R.string.default_vehicle);
        else
		    return make + " " + model;
	}

    public Integer getEconomy() {
        return economy;
    }

    public void setEconomy(Integer economy) {
        this.economy = economy;
    }

    public Integer getSafety() {
        return safety;
    }

    public void setSafety(Integer safety) {
        this.safety = safety;
    }

    public Long getInsuranceExpirationDate() {
        return insuranceExpirationDate;
    }

    public void setInsuranceExpirationDate(Long insuranceExpirationDate) {
        this.insuranceExpirationDate = insuranceExpirationDate;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public VehiculumSpecs getVehiculumSpecs() {
        return vehiculumSpecs;
    }

    public void setVehiculumSpecs(VehiculumSpecs vehiculumSpecs) {
        this.vehiculumSpecs = vehiculumSpecs;
    }

	public String getBluetoothIdentifier() {
		return bluetoothIdentifier;
	}

	public void setBluetoothIdentifier(String bluetoothIdentifier) {
		this.bluetoothIdentifier = bluetoothIdentifier;
	}

	public String getBluetoothName() {
		return bluetoothName;
	}

	public void setBluetoothName(String bluetoothName) {
		this.bluetoothName = bluetoothName;
	}

	/**
	 * vehiculumSpecs must be non-null because it is dereferenced before the vehicle is written;
	 * the specs, with their make and model, are saved first so they exist before this record.
	 */
	public void save() {
		this.getVehiculumSpecs().save();

		SugarRecord.save(this);
	}

	public Long getInspectionDate() {
		return inspectionDate;
	}

	public void setInspectionDate(Long inspectionDate) {
		this.inspectionDate = inspectionDate;
	}


	@Table
	public static class VehiculumSpecs {
		@NotNull
		@Unique
		private long id;
		private String resourceUri;
		private Model model;
		private Make make;
		private String fuelType;
		private String engineRef;
		private Integer engineDisplacement;
		private Integer enginePower;
		private Integer endYear;
		private String bodystyle;

		public String getFuelType() {
			return fuelType;
		}

		public void setFuelType(String fuelType) {
			this.fuelType = fuelType;
		}

		public String getEngineRef() {
			return engineRef;
		}

		public void setEngineRef(String engineRef) {
			this.engineRef = engineRef;
		}

		public Integer getEngineDisplacement() {
			return engineDisplacement;
		}

		public void setEngineDisplacement(Integer engineDisplacement) {
			this.engineDisplacement = engineDisplacement;
		}

		public Integer getEnginePower() {
			return enginePower;
		}

		public void setEnginePower(Integer enginePower) {
			this.enginePower = enginePower;
		}

		public Integer getEndYear() {
			return endYear;
		}

		public void setEndYear(Integer endYear) {
			this.endYear = endYear;
		}

		public String getBodystyle() {
			return bodystyle;
		}

		public void setBodystyle(String bodystyle) {
			this.bodystyle = bodystyle;
		}

		public Long getId() {
			return id;
		}

		/**
		 * The Long argument is unboxed into the primitive id, so passing null throws
		 * NullPointerException.
		 */
		public VehiculumSpecs setId(Long id) {
			this.id = id;
			return this;
		}

		public Make getMake() {
			return make;
		}

		public void setMake(Make make) {
			this.make = make;
		}

		public Model getModel() {
			return model;
		}

		public void setModel(Model model) {
			this.model = model;
		}

		public String getResourceUri() {
			return resourceUri;
		}

		public void setResourceUri(String resourceUri) {
			this.resourceUri = resourceUri;
		}

		/**
		 * Reads the make's name once for the comparison and again for the result; make must be
		 * non-null, and a make named "default" in any case returns default_vehicle without
		 * touching model.
		 */
		public String getMakeModel(Context context) {
			if (make.getName(context).equalsIgnoreCase("default")) {
				return context.getResources().getString(R.string.default_vehicle);
			} else {
				return make.getName(context) + " " + model.getName(context);
			}
		}

		/**
		 * Writes the make, then the model, then this specs record, in that order.
		 */
		public void save() {
			SugarRecord.save(this.getMake());
			SugarRecord.save(this.getModel());
			SugarRecord.save(this);
		}
	}

	@Table
	public static class Make {
		@NotNull
		@Unique
		Long id;
		String name;

		public Long getId() {
			return id;
		}

		public Make setId(Long id) {
			this.id = id;
			return this;
		}

		/**
		 * Ignores the Context and returns the stored name as is, possibly null.
		 */
		public String getName(Context context) {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Table
	public static class Model {
		@NotNull
		@Unique
		Long id;
		String name;

		public Long getId() {
			return id;
		}

		public Model setId(Long id) {
			this.id = id;
			return this;
		}

		/**
		 * Like Make.getName, ignores the Context and returns the stored name unchanged.
		 */
		public String getName(Context context) {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

}
