/*
 * Stand-in for the Facebook SDK (a sign-in service): the login. In place of Facebook's login
 * screen, the account is the stand-in setting: system property "standin.facebook.account" = a
 * user name logs in as that user (token "fb-<name>"); when it is not set the user cancels. The
 * result reaches the registered callback through its CallbackManager on the main thread, as an
 * activity result would.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    public static final String ACCOUNT_PROPERTY = "standin.facebook.account";
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_NAME = "standin.facebook.name";
    private static LoginManager instance;

    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return;
                }
                String name = data.getStringExtra(EXTRA_NAME);
                AccessToken token = new AccessToken("fb-" + name, name);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final CallbackManager manager = callbackManager;
        String name = System.getProperty(ACCOUNT_PROPERTY);
        final int resultCode;
        final Intent data;
        if (name == null || name.isEmpty()) {
            Log.i("LoginManager", "no Facebook account set: login canceled");
            resultCode = Activity.RESULT_CANCELED;
            data = null;
        } else {
            Log.i("LoginManager", "Facebook login as " + name);
            resultCode = Activity.RESULT_OK;
            data = new Intent().putExtra(EXTRA_NAME, name);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
            }
        });
    }
}
