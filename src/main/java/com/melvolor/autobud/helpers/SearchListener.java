/*
 * Callback that receives a search query string to act on.
 */
package com.melvolor.autobud.helpers;

public interface SearchListener {

    void handleSearch(String query);
}
