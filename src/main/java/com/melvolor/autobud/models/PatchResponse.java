/*
 * Response type that declares no fields or methods and carries no data.
 */
package com.melvolor.autobud.models;

public class PatchResponse {

}
