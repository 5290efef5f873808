/*
 * Looks up a Weibo user by uid with that user's access token, through an HttpClient GET to
 * users/show.json under the configured baseURL.
 */
package com.jalnevo.weibo4j;

import com.jalnevo.weibo4j.http.HttpClient;
import com.jalnevo.weibo4j.model.User;
import com.jalnevo.weibo4j.model.WeiboException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Weibo user lookups with a user's access token.
 */
public class Users {
    private String accessToken;

    public Users(String accessToken) {
        this.accessToken = accessToken;
    }

    public User showUserById(String uid) throws WeiboException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uid", uid);
        // Oauth.config throws WeiboException when baseURL is unset, and User keeps only
        // screen_name from the answer.
        return new User(new HttpClient().get(Oauth.config("baseURL") + "users/show.json", params, accessToken));
    }
}
