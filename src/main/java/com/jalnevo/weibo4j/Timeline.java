package com.jalnevo.weibo4j;

import com.jalnevo.weibo4j.http.HttpClient;
import com.jalnevo.weibo4j.model.WeiboException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posting to a user's Weibo timeline with the user's access token.
 */
public class Timeline {
    private String accessToken;

    public Timeline(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Posts a text status (statuses/update).
     */
    public void updateStatus(String status) throws WeiboException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("status", status);
        new HttpClient().post(Oauth.config("baseURL") + "statuses/update.json", params, accessToken);
    }
}
