/*
 * Shows the privacy policy as Markdown fetched at runtime. onCreate sets up the font and a toolbar
 * with an up arrow. It then either shows a network error when offline or starts a DownloadFile on
 * the policy address, whose onPostExecute renders the text with a bundled stylesheet. Pressing the
 * up arrow finishes the screen with RESULT_OK.
 */
package com.melvolor.autobud.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.DownloadFile;
import com.melvolor.autobud.helpers.WifiListener;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import us.feras.mdv.MarkdownView;

public class PrivacyPolicyActivity extends GlobalInformationActivity {

    /**
     * Taken from the system property when that property is set, otherwise from the built-in
     * default.
     */
    private static final String FILE_PATH = System.getProperty("autobud.privacy.url", "https://api.privacy-docs.example/static/app/views/privacy_policy.md");

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // close this activity and return to the previous activity (if there is any)
            Intent returnIntent = new Intent();
            // The result intent carries no data, so the caller learns only that the code was
            // RESULT_OK.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        CalligraphyConfig calligraphyConfig = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        CalligraphyConfig.initDefault(calligraphyConfig);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.privacy_policy);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (!WifiListener.isNetworkOnline(PrivacyPolicyActivity.this))
            showNetworkError();
        else {
            // The page is shown when the download ends, so the screen never waits for the network.
            DownloadFile downloadFile = new DownloadFile() {
                @Override
                protected void onPostExecute(String markdown) {
                    // A null or empty result is treated as a server failure rather than rendered
                    // as a blank page.
                    if (markdown != null && markdown.length() > 0) {
                        MarkdownView markdownView = (MarkdownView) findViewById(R.id.markdownView);

                        // The stylesheet is loaded from the app's own assets, so the styling needs
                        // no second download.
                        markdownView.loadMarkdown(markdown, "file:///android_asset/css/classic.css");
                    } else
                        showServerError();
                }
            };
            downloadFile.execute(FILE_PATH);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
