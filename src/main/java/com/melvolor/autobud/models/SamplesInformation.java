package com.melvolor.autobud.models;

/**
 * Where and how to download the samples of an uploaded trip: url + filename is the address, auth,
 * date and magic go in the request headers.
 */
public class SamplesInformation {

    private String url;
    private String filename;
    private String auth;
    private String date;
    private String magic;

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public String getAuth() {
        return auth;
    }

    public String getDate() {
        return date;
    }

    public String getMagic() {
        return magic;
    }
}
