/*
 * Wraps the vehicle endpoints in one lazily created object whose Retrofit interface comes from the
 * shared DrivianRestApi client. Each public method builds its request and enqueues it with a
 * CustomCallback that hands the result to the caller's ResponseHandler. Where a body is sent, the
 * method first copies Vehicle fields into a PostVehicleBody or PatchBluetoothVehicleBody. The spec
 * lookups form a chain: makes for a year, then models, body styles, fuel types and engines, each
 * call taking every choice made before it.
 */
package com.melvolor.autobud.api;

import android.content.Context;

import com.melvolor.autobud.models.ListResponse;
import com.melvolor.autobud.models.Vehicle;
import com.melvolor.autobud.models.Vehicle.Make;
import com.melvolor.autobud.models.Vehicle.VehiculumSpecs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;

public class VehicleApi {

    /**
     * Set by the first getInstance call and kept for the process. The Context given then builds
     * the interface, and contexts passed to later getInstance calls are not used.
     */
    private static VehicleApi api;
    private final VehicleApiInterface vehicleApiInterface;

    private VehicleApi(Context context) {
        vehicleApiInterface = DrivianRestApi.getInstance(context).getGenerator().create(VehicleApiInterface.class);
    }

    public static VehicleApi getInstance(Context context) {
        if (api == null)
            api = new VehicleApi(context);
        return api;
    }

    /**
     * Calls the vehicles endpoint with no limit query, unlike getVehicles.
     */
    public void getAllVehicles(final Context context, final ResponseHandler<ListResponse<Vehicle>> responseHandler) {
        Call<ListResponse<Vehicle>> call = vehicleApiInterface.getVehiclesOfUser();
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public void getVehicles(final Context context, final ResponseHandler<ListResponse<Vehicle>> responseHandler) {
        Call<ListResponse<Vehicle>> call = vehicleApiInterface.getVehicles(0);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public void getNextVehicles(final Context context, final ListResponse<Vehicle> vehicles, final ResponseHandler<ListResponse<Vehicle>> responseHandler) {
        // The overload chosen depends on the type getNext returns: a String picks the @Url
        // variant, which fetches that address as given, while an int would be sent as the limit
        // query. vehicles and its meta must be non-null.
        Call<ListResponse<Vehicle>> call = vehicleApiInterface.getVehicles(vehicles.getMeta().getNext());
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    /**
     * The response body arrives as a String, and the id goes into the vehicles/{id}/ path.
     */
    public void deleteVehicle(final Context context, final Long idVehicle, final ResponseHandler<String> responseHandler) {
        Call<String> call = vehicleApiInterface.deleteVehicle(idVehicle);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    /**
     * First step of the spec chain; the year is passed as text.
     */
    public void getMakes(final Context context, final String year, final ResponseHandler<ListResponse<Make>> responseHandler) {
        Call<ListResponse<Make>> call = vehicleApiInterface.getMakes(year);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    /**
     * Like getBodyStyle, getFueltype and getEngine below, this queries vehicles_specs with limit 0
     * and every filter chosen so far, each step adding one more filter to the previous one.
     */
    public void getModels(final Context context, final String year, final String make, final ResponseHandler<ListResponse<VehiculumSpecs>> responseHandler) {
        Call<ListResponse<VehiculumSpecs>> call = vehicleApiInterface.getModels(year, make, 0);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public void getBodyStyle(final Context context, final String year, final String make, final String model, final ResponseHandler<ListResponse<VehiculumSpecs>> responseHandler) {
        Call<ListResponse<VehiculumSpecs>> call = vehicleApiInterface.getBodyStyle(year, make, model, 0);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public void getFueltype(final Context context, final String year, final String make, final String model, final String bodyStyle, final ResponseHandler<ListResponse<VehiculumSpecs>> responseHandler) {
        Call<ListResponse<VehiculumSpecs>> call = vehicleApiInterface.getFuelType(year, make, model, bodyStyle, 0);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public void getEngine(final Context context, final String year, final String make, final String model, final String bodyStyle, final String fuelType, final ResponseHandler<ListResponse<VehiculumSpecs>> responseHandler) {
        Call<ListResponse<VehiculumSpecs>> call = vehicleApiInterface.getEngine(year, make, model, bodyStyle, fuelType, 0);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public void postVehicle(final Context context, final Vehicle vehicle, final ResponseHandler<Vehicle> responseHandler) {
        PostVehicleBody body = new PostVehicleBody();
        // getVehiculumSpecs must be non-null; only its resource URI is sent, not the spec fields.
        body.setVehiculumSpecs(vehicle.getVehiculumSpecs().getResourceUri());
        body.setYear(vehicle.getYear());
        body.setNotes(vehicle.getNotes());

        // A fresh formatter per call, because SimpleDateFormat instances must not be shared across
        // threads. It writes Latin digits, as the server reads them, in the default time zone, so
        // the sent day follows the device zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        if (vehicle.getInsuranceExpirationDate() != null) {
            Calendar c = Calendar.getInstance();
            // The stored value is in seconds and Calendar takes milliseconds. The long literal
            // keeps the product in long arithmetic, so 86400 seconds becomes 86400000 milliseconds
            // without int overflow. A null date leaves the body field null.
            c.setTimeInMillis(vehicle.getInsuranceExpirationDate() * 1000L);
            body.setInsuranceExpirationDate(simpleDateFormat.format(c.getTime()));
        }
        if (vehicle.getInspectionDate() != null) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(vehicle.getInspectionDate() * 1000L);
            body.setInspectionDate(simpleDateFormat.format(c.getTime()));
        }

        Call<Vehicle> call = vehicleApiInterface.postVehicle(body);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    /**
     * Builds the same body as postVehicle, with the same null handling for both dates, but sends
     * it as a PATCH to the vehicle's id, so the vehicle needs an id.
     */
    public void patchVehicle(final Context context, final Vehicle vehicle, final ResponseHandler<Vehicle> responseHandler) {
        PostVehicleBody body = new PostVehicleBody();
        body.setVehiculumSpecs(vehicle.getVehiculumSpecs().getResourceUri());
        body.setYear(vehicle.getYear());
        body.setNotes(vehicle.getNotes());

        // Same per-call formatter as postVehicle: yyyy-MM-dd, Latin digits, device time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        if (vehicle.getInsuranceExpirationDate() != null) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(vehicle.getInsuranceExpirationDate() * 1000L);
            body.setInsuranceExpirationDate(simpleDateFormat.format(c.getTime()));
        }
        if (vehicle.getInspectionDate() != null) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(vehicle.getInspectionDate() * 1000L);
            body.setInspectionDate(simpleDateFormat.format(c.getTime()));
        }

        Call<Vehicle> call = vehicleApiInterface.patchVehicle(vehicle.getId(), body);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    public void patchVehicleBluetooth(final Context context, final String name, final Vehicle vehicle, final ResponseHandler<Vehicle> responseHandler) {
        PatchBluetoothVehicleBody body = new PatchBluetoothVehicleBody();
        // The single name argument fills both the identifier and the display name sent to the
        // server.
        body.setBluetoothIdentifier(name);
        body.setBluetoothName(name);

        Call<Vehicle> call = vehicleApiInterface.patchVehicleBluetooth(vehicle.getId(), body);
        call.enqueue(new CustomCallback<>(context, responseHandler));
    }

    /**
     * Sent as the PATCH body by patchVehicleBluetooth, holding the two Bluetooth fields that are
     * set from the same name.
     */
    public class PatchBluetoothVehicleBody {
        private String bluetoothIdentifier;
        private String bluetoothName;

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
    }

    /**
     * Request body shared by postVehicle and patchVehicle. vehiculumSpecs carries a resource URI,
     * year is a string, and the two dates are yyyy-MM-dd text, or null when the vehicle has none.
     */
    public class PostVehicleBody {
        private String vehiculumSpecs;
        private String insuranceExpirationDate;
        private String notes;
        private String year;
        private String inspectionDate;

        public PostVehicleBody() {
        }

        public String getVehiculumSpecs() {
            return vehiculumSpecs;
        }

        public void setVehiculumSpecs(String vehiculumSpecs) {
            this.vehiculumSpecs = vehiculumSpecs;
        }

        public String getInsuranceExpirationDate() {
            return insuranceExpirationDate;
        }

        public void setInsuranceExpirationDate(String insuranceExpirationDate) {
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

        public String getInspectionDate() {
            return inspectionDate;
        }

        public void setInspectionDate(String inspectionDate) {
            this.inspectionDate = inspectionDate;
        }
    }
}
