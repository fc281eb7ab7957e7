/*
 * Provides lists of localised fuel-type and body-style names. Each public getter refills a static
 * list from string resources through the Context it is given and returns that same list, so the
 * contents follow the locale in force at the time of the call. The order of the add calls is the
 * order of the entries, so any code that works with positions in these lists depends on it.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;

import com.melvolor.autobud.R;

import java.util.ArrayList;

public class MyGarageHelper {

    /**
     * There is one shared instance of each list for the whole process, and every getter call
     * returns that same object. A list kept from an earlier call changes when the getter runs
     * again. Changes a caller makes to it are seen by every other holder until the next refill.
     */
    private static final ArrayList<String> listFuelType = new ArrayList<String>();
    private static final ArrayList<String> listBodystyle = new ArrayList<String>();

    // FULLFILL THE FUELTYPE LIST
    private static void setListFuelType(Context context){
        // The list is cleared first so that repeated calls do not duplicate entries. It is then
        // filled with 16 fuel types, indexes 0 to 15, with petrol at 0 and hydrogen at 15.
        listFuelType.clear();
        listFuelType.add(context.getString(R.string.petrol));
        listFuelType.add(context.getString(R.string.diesel));
        listFuelType.add(context.getString(R.string.electric));
        listFuelType.add(context.getString(R.string.lpg));
        listFuelType.add(context.getString(R.string.bi_fuel));
        listFuelType.add(context.getString(R.string.flex_fuel));
        listFuelType.add(context.getString(R.string.hybrid));
        listFuelType.add(context.getString(R.string.petrol_natural_gas));
        listFuelType.add(context.getString(R.string.petrol_ethanol));
        listFuelType.add(context.getString(R.string.petrol_petroleum_gas));
        listFuelType.add(context.getString(R.string.alcohol));
        listFuelType.add(context.getString(R.string.cng));
        listFuelType.add(context.getString(R.string.gas));
        listFuelType.add(context.getString(R.string.natural_gas));
        listFuelType.add(context.getString(R.string.mixture));
        listFuelType.add(context.getString(R.string.hydrogen));
    }

    // FULLFILL THE BODYSTYLE LIST
    private static void setListBodystyle(Context context){
        // Uses the same clear-then-fill pattern with 43 body styles, from hatchback at index 0 to
        // hearse at index 42. Inserting an entry shifts every later index.
        listBodystyle.clear();
        listBodystyle.add(context.getString(R.string.hatchback));
        listBodystyle.add(context.getString(R.string.convertible));
        listBodystyle.add(context.getString(R.string.coupe));
        listBodystyle.add(context.getString(R.string.saloon));
        listBodystyle.add(context.getString(R.string.targa));
        listBodystyle.add(context.getString(R.string.suv));
        listBodystyle.add(context.getString(R.string.box));
        listBodystyle.add(context.getString(R.string.pickup));
        listBodystyle.add(context.getString(R.string.suv_open));
        listBodystyle.add(context.getString(R.string.special_design));
        listBodystyle.add(context.getString(R.string.mpv));
        listBodystyle.add(context.getString(R.string.box_estate));
        listBodystyle.add(context.getString(R.string.hardtop));
        listBodystyle.add(context.getString(R.string.general_purpose_vehicle));
        listBodystyle.add(context.getString(R.string.platform_chassis));
        listBodystyle.add(context.getString(R.string.estate));
        listBodystyle.add(context.getString(R.string.standart_cab_pickup));
        listBodystyle.add(context.getString(R.string.crew_cab_pickup));
        listBodystyle.add(context.getString(R.string.extended_cab_pickup));
        listBodystyle.add(context.getString(R.string.cab_and_chassis));
        listBodystyle.add(context.getString(R.string.standart_cargo_van));
        listBodystyle.add(context.getString(R.string.step_van));
        listBodystyle.add(context.getString(R.string.mini_cargo_van));
        listBodystyle.add(context.getString(R.string.extended_cargo_van));
        listBodystyle.add(context.getString(R.string.mini_passenger_van));
        listBodystyle.add(context.getString(R.string.extended_passenger_van));
        listBodystyle.add(context.getString(R.string.standart_passenger_van));
        listBodystyle.add(context.getString(R.string.cutway_van));
        listBodystyle.add(context.getString(R.string.delivery_van));
        listBodystyle.add(context.getString(R.string.van_camper));
        listBodystyle.add(context.getString(R.string.tractor_truck));
        listBodystyle.add(context.getString(R.string.straight_truck));
        listBodystyle.add(context.getString(R.string.stripped_chassis));
        listBodystyle.add(context.getString(R.string.fire_truck));
        listBodystyle.add(context.getString(R.string.cutaway));
        listBodystyle.add(context.getString(R.string.gliders));
        listBodystyle.add(context.getString(R.string.sedan_delivery));
        listBodystyle.add(context.getString(R.string.wagon));
        listBodystyle.add(context.getString(R.string.fastback));
        listBodystyle.add(context.getString(R.string.extended_crew_cab_pickup));
        listBodystyle.add(context.getString(R.string.limusine));
        listBodystyle.add(context.getString(R.string.motor_home));
        listBodystyle.add(context.getString(R.string.hearse));
    }

    // PUBLIC GETS
    public static ArrayList<String> getFueltypeList(Context context){

        //FULLFILL THE __ARRAYS
        setListFuelType(context);

        // The list is refilled just before this return, so it matches the given context's strings;
        // the caller receives the shared static list, not a copy.
        return listFuelType;
    }

    /**
     * Works like the fuel-type getter, but refills and returns the shared body-style list.
     */
    public static ArrayList<String> getBodystyleList(Context context){

        //FULLFILL THE __ARRAYS
        setListBodystyle(context);

        // Any earlier result from this getter is the same object and now holds these refreshed
        // entries.
        return listBodystyle;
    }
}
