package com.jalnevo.weibo4j.model;

import org.json.JSONObject;

/**
 * A Weibo user as users/show returns it.
 */
public class User {
    private String screenName;

    public User(JSONObject json) {
        this.screenName = json.optString("screen_name", null);
    }

    public String getScreenName() {
        return screenName;
    }
}
