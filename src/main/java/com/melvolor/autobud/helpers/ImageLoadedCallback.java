/*
 * A Picasso load callback whose success and error handlers both do nothing.
 */
package com.melvolor.autobud.helpers;

import com.squareup.picasso.Callback;

public class ImageLoadedCallback implements Callback {
    @Override
    public void onSuccess() {

    }

    @Override
    public void onError() {

    }
}
