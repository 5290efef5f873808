package com.jalnevo.weibo4j;

import com.jalnevo.weibo4j.http.AccessToken;
import com.jalnevo.weibo4j.http.HttpClient;
import com.jalnevo.weibo4j.model.WeiboException;
import com.jalnevo.weibo4j.util.WeiboConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Weibo's OAuth2 authorization code flow for the app's client id.
 */
public class Oauth {

    /**
     * The authorize page URL. The state goes in exactly as given (the caller builds it from
     * URL-safe parts), so WeiboActivity gets it back from the redirect with one decoding.
     */
    public String authorize(String responseType, String state) throws WeiboException {
        String clientId = config("client_ID");
        try {
            return config("authorizeURL") + "?client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(config("redirect_URI"), "UTF-8")
                    + "&response_type=" + responseType + "&state=" + state;
        } catch (UnsupportedEncodingException e) {
            throw new WeiboException("cannot encode the authorize URL", e);
        }
    }

    /**
     * Exchanges the code the authorize page gave for an access token.
     */
    public AccessToken getAccessTokenByCode(String code) throws WeiboException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", config("client_ID"));
        params.put("client_secret", config("client_SECRET"));
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("redirect_uri", config("redirect_URI"));
        return new AccessToken(new HttpClient().post(config("accessTokenURL"), params, null));
    }

    static String config(String key) throws WeiboException {
        String value = WeiboConfig.getValue(key);
        if (value == null) {
            throw new WeiboException(key + " is not configured");
        }
        return value;
    }
}
