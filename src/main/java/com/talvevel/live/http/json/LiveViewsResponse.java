/*
 * Jackson binding for the reply to the live_views field query: the video id and its current viewer
 * count. The getter and setter names map to the JSON property live_views, and other fields in the
 * reply are ignored.
 */
package com.talvevel.live.http.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveViewsResponse {

    private String id;

    private long live_views;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLive_views() {
        return live_views;
    }

    public void setLive_views(long live_views) {
        this.live_views = live_views;
    }
}
