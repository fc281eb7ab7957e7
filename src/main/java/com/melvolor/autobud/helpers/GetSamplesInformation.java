/*
 * Runs one HTTP GET on a background thread and returns the response body as a string, or null when
 * an I/O step fails. The five varargs are, in order, a base URL, an endpoint appended to it, and
 * the values sent as the Authorization, X-Amz-Date and X-Amz-Magic headers.
 */
package com.melvolor.autobud.helpers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetSamplesInformation extends AsyncTask<String, Void, String> {

    /**
     * Exactly five arguments are needed: fewer throws ArrayIndexOutOfBoundsException, and any
     * extra ones are ignored.
     */
    @Override
    protected String doInBackground(String... strings) {

        // VARIABLES AND CONSTANTS
        final String amazonLink = strings[0], endpoint = strings[1], authorization = strings[2], date = strings[3], magicKey = strings[4];
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader;
        InputStream inputStream;

        try {
            // Base and endpoint are joined by plain concatenation, so any separating slash must
            // already be in one of them.
            urlConnection = (HttpURLConnection) new URL(amazonLink + endpoint).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", authorization);
            urlConnection.setRequestProperty("X-Amz-Date", date);
            urlConnection.setRequestProperty("X-Amz-Magic", magicKey);

            // CONNECTING TO AMAZON
            urlConnection.connect();

            // READING THE RESPONSE
            inputStream = urlConnection.getInputStream();
            // For an HTTP error status, the getInputStream call above throws IOException, so such
            // responses end in the catch and return null.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // PARSING THE RESPONSE
            StringBuilder eachLine = new StringBuilder();
            String line;
            // Each line, the last one included, is followed by '\r', and the line terminators read
            // from the stream are dropped.
            while ((line = bufferedReader.readLine()) != null) {
                eachLine.append(line).append('\r');
            }
            bufferedReader.close();


            return eachLine.toString();

        } catch (IOException e) {
            e.printStackTrace();
            return null;

        } finally {
            // Runs on both the success and the failure path.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
