package com.melvolor.autobud.models;

import java.util.List;

/**
 * One page of a list endpoint: the items under "objects" and the paging data under "meta". A null
 * meta.next means this is the last page.
 */
public class ListResponse<T> {

    private Meta meta;
    private List<T> objects;

    public Meta getMeta() {
        return meta;
    }

    public List<T> getObjects() {
        return objects;
    }

    public static class Meta {
        private String next;

        public String getNext() {
            return next;
        }
    }
}
