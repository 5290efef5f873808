package com.jalnevo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.jalnevo.ThetaBaseActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Facebook operations.
 */
public class Facebook {

    // graph title.
    private static final String OPNE_GRAPH_TITLE = "Spherical Image | RICOH THETA";
    // login callback doesn't always has profile.
    // wait specified value profile callback.
    private static final int WAIT_FETCH_PROFILE_COMPLETE_TIMEOUT = 10000; // milliseconds.

    /**
     * It is implemented by the caller of login to facebook.
     */
    public interface OnLoginListener {
        /**
         * Login success.
         * @param loginResult result of login.
         * @param profile profile of facebook account.
         */
        void onSuccess(LoginResult loginResult, Profile profile);

        /**
         * Login cancelled.
         */
        void onCancel();

        /**
         * Error occurred while login.
         * @param error error details.
         */
        void onError(FacebookException error);
    }

    /**
     * Static, so it is shared by all login attempts: the tracker of the last login that waits
     * for the profile. Each login's timeout stops its own tracker.
     */
    private static ProfileTracker profileTracker;

    /**
     * Check if the user login facebook.
     * @param context
     * @return ture if the user login faceboook.
     */
    public static boolean isFacebookLogin(final Context context) {
        // The file name and key here must match saveAsLogin, because only the presence of the
        // stored name marks the user as logged in.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "RICOH_THETA", Context.MODE_PRIVATE);
        String userName = sharedPreferences.getString("facebook_user_name", null);
        return userName != null;
    }

    /**
     * Save as the user login facebook.
     * @param context
     * @param userName facebook account name.
     */
    public static void saveAsLogin(final Context context, final String userName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "RICOH_THETA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("facebook_user_name", userName);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    /**
     * Login to faceboook.
     * onSuccess of listener performed if login callback and profile callback complete.
     * If all complete doesn't come before timeout, onCancel() of listener is performed.
     * @param activity activity to start login process of facebook.
     * @param listener listener.
     */
    public static void loginToFacebook(ThetaBaseActivity activity,
                                       final OnLoginListener listener) {
        //Once logout before login to delete tokens in cache.
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
        // Login results reach this callback only through the activity's facebookCallbackManager.
        loginManager.registerCallback(activity.facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        //Request for starting profile operation.
                        Profile.fetchProfileForCurrentAccessToken();
                        // This can still be null right after login because the fetch above runs
                        // asynchronously. In that case a ProfileTracker waits for it.
                        Profile profile = Profile.getCurrentProfile();
                        if (profile != null) {
                            // Profile callback will not come if profile is not null.
                            listener.onSuccess(loginResult, profile);
                        } else {
                            // If the facebook profile changed, notify callback.
                            // if the profile doesn't come,
                            // then performed onCancel() method after timeout.
                            final Timer timer = new Timer();
                            // This login's own tracker; the static field may later hold a newer
                            // login's.
                            final ProfileTracker tracker = new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(
                                        final Profile oldProfile, final Profile currentProfile) {
                                    // Stops tracking first so later profile changes do not call
                                    // onSuccess again and a timeout already under way does not
                                    // call onCancel. The timer is cancelled as well.
                                    stopTracking();
                                    timer.cancel();
                                    listener.onSuccess(loginResult, currentProfile);
                                }
                            };
                            profileTracker = tracker;
                            final TimerTask wait_fetch_profile_complete_task = new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's own thread, so onCancel is handed to
                                    // the UI thread, where the profile arrives too; only the
                                    // first of the two ends the wait.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tracker.isTracking()) {
                                                tracker.stopTracking();
                                                listener.onCancel();
                                            }
                                        }
                                    });
                                }
                            };
                            // The timeout is scheduled before tracking starts, so the whole wait
                            // is bounded by WAIT_FETCH_PROFILE_COMPLETE_TIMEOUT.
                            timer.schedule(wait_fetch_profile_complete_task,
                                    WAIT_FETCH_PROFILE_COMPLETE_TIMEOUT);
                            tracker.startTracking();
                        }
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }

                    @Override
                    public void onError(final FacebookException error) {
                        listener.onError(error);
                    }
                });
        loginManager.logInWithReadPermissions(activity, null);
    }

    /**
     * Post facebook content.
     * @param text Post text + link.
     * @param link Opening link.
     * @param imgLink Image url.
     * @param callback Callback after post complete.
     */
    public static void post(final String text, final String link, final String imgLink,
                            FacebookCallback<Sharer.Result> callback) {
        // Uri.parse throws on null, so link and imgLink must be non-null.
        ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentTitle(OPNE_GRAPH_TITLE)
            .setContentDescription(text)
            .setContentUrl(Uri.parse(link))
            .setImageUrl(Uri.parse(imgLink))
            .build();
        ShareApi.share(content, callback);
    }

    /**
     * Logout from facebook.
     */
    public static void logout() {
        // The user name saved by saveAsLogin is left as it is, so isFacebookLogin keeps returning
        // true after this.
        LoginManager.getInstance().logOut();
    }
}
