package com.jalnevo.api.util;

import twitter4j.HttpRequest;
import twitter4j.RequestMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * Twitter helpers for the sharing service.
 */
public class TwitterUtil {
    private static final String VERIFY_CREDENTIALS = "account/verify_credentials.json";

    private TwitterUtil() {
    }

    /**
     * The OAuth 1.0a (HMAC-SHA1) Authorization header of a GET of Twitter's
     * account/verify_credentials.json for the given user, signed by twitter4j. The service sends
     * it on to Twitter (OAuth Echo) to learn who the user is. The URL is the REST base of
     * twitter4j's own configuration.
     */
    public static String createOAuthEchoHeader(String consumerKey,
            String consumerSecret, String token, String tokenSecret) {
        Configuration configuration = ConfigurationContext.getInstance();
        OAuthAuthorization authorization = new OAuthAuthorization(configuration);
        authorization.setOAuthConsumer(consumerKey, consumerSecret);
        authorization.setOAuthAccessToken(new AccessToken(token, tokenSecret));
        HttpRequest request = new HttpRequest(RequestMethod.GET,
                configuration.getRestBaseURL() + VERIFY_CREDENTIALS, null, authorization, null);
        return authorization.getAuthorizationHeader(request);
    }
}
