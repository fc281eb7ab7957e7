/*
 * Holds a single access token string, stored in access_token and read and written through the
 * accessors.
 */
package com.melvolor.autobud.models;

public class PostFacebookUserResponse {
	String access_token;
	
	public void setAccessToken(String access_token) {
		this.access_token = access_token;
	}
	
	public String getAccessToken() {
		return this.access_token;
	}
}
