package com.melvolor.autobud.models;

/**
 * Answer of a trip delete. Declares no fields, so no value of the response is kept.
 */
public class TripResponse {

}
