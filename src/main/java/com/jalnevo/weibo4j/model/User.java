package com.jalnevo.weibo4j.model;

import org.json.JSONObject;

/**
 * A Weibo user as users/show returns it.
 */
public class User {
    private String id;
    private String screenName;

    public User(JSONObject json) {
        this.id = json.optString("idstr", json.optString("id", null));
        this.screenName = json.optString("screen_name", null);
    }

    public String getId() {
        return id;
    }

    public String getScreenName() {
        return screenName;
    }
}
