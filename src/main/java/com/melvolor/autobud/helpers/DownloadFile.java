/*
 * Fetches URLs with HTTP GET on a background thread and returns one response body as a UTF-8
 * string.
 */
package com.melvolor.autobud.helpers;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownloadFile extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... url) {
        String read = "";
        // Each URL is fetched in turn and each result overwrites read, so only the last URL's
        // outcome is returned. A non-200 status gives "", and an exception keeps whatever the
        // previous URL produced, or "" if there was none. Passing no URLs also returns "".
        for (String strUrl : url) {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet method = new HttpGet(strUrl);

            try {

                HttpResponse response = client.execute(method);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    read = EntityUtils.toString(entity, "UTF-8");
                } else {
                    read = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return read;
    }

}
