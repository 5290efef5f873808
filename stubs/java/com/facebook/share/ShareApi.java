/*
 * Stand-in for the Facebook SDK (a sharing service): shares for the logged-in user, logging what
 * is shared; without a login it reports an error, as Facebook does.
 */
package com.facebook.share;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

import java.util.concurrent.atomic.AtomicLong;

public class ShareApi {
    private static final AtomicLong POST_IDS = new AtomicLong(1);

    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            callback.onError(new FacebookException("Attempted to share without a Facebook login"));
            return;
        }
        String postId = token.getToken() + "_" + POST_IDS.getAndIncrement();
        Log.i("ShareApi", "shared " + postId + ": " + content);
        callback.onSuccess(new Sharer.Result(postId));
    }
}
