/*
 * Runs a Weibo OAuth sign-in in a WebView across two launches of this same activity. On the first
 * launch (no login URL extra) WeiboAuthenticationAsyncTask builds a state string of "@"-separated
 * key=value pairs, gets an authorize URL and loads it in the WebView. When the WebView is sent to
 * a URL containing "code=", a new instance of this activity is started with that URL. That
 * instance parses code and state from it, and WeiboGetTokenAsyncTask exchanges the code for a
 * token and screen name. redirect() then opens the screen named by returnActivity and finishes
 * this one.
 */
package com.jalnevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.view.SimpleProgressDialogFragment;
import com.jalnevo.weibo4j.Oauth;
import com.jalnevo.weibo4j.Users;
import com.jalnevo.weibo4j.http.AccessToken;
import com.jalnevo.weibo4j.model.User;
import com.jalnevo.weibo4j.model.WeiboException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WeiboActivity extends ThetaBaseActivity {
    /**
     * Key for the after-login path inside the state string; the same constant is used to write it
     * in doInBackground and to read it back in onCreate.
     */
    private static final String CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY = "CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY";

    public static final String ACTION_LOGIN_COMPLETE = "ACTION_LOGIN_COMPLETE_WEIBO";
    public static final String INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN = "INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN";
    public static final String INTENT_KEY_SCREEN_NAME = "INTENT_KEY_SCREEN_NAME";
    public static final String INTENT_KEY_ACCESS_TOKEN = "INTENT_KEY_ACCESS_TOKEN";
    public static final String INTENT_KEY_EXPIRE_IN = "INTENT_KEY_EXPIRE_IN";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_STATE = "state";
    public static final String CALLBACK_PARAMETER_WITH_PERSIST = "withPersist";
    /**
     * SPLITTER separates state entries and CONCAT separates a key from its value; parsing keeps
     * everything after the first "=", so later "=" characters stay in the value.
     */
    public final static String SPLITTER = "@";
    public final static String CONCAT = "=";

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_code);

        webview = (WebView) findViewById(R.id.webView1);
        
        Intent urlIntent = getIntent();
        // This extra is only set by the WebView callback below, so its presence decides which
        // phase runs: null means start authorization, non-null means handle the redirect.
        String url = urlIntent.getStringExtra("SHARED_PREFERENCE_KEY_WEIBO_LOGIN_URL");
        if(url == null){
            Intent intent = getIntent();
            final String returnActivity = intent.getStringExtra("returnActivity");
            final String imageFileName = intent.getStringExtra("CALLBACK_IMAGE_FILE_NAME");
            // First phase: the callback keeps the default isWithPersist (true) and
            // getAfterLoingActivityPath (null), so the state always carries withPersist=true and
            // no after-login entry.
            WeiboAuthenticationAsyncTask asyncTask = new WeiboAuthenticationAsyncTask(WeiboActivity.this,
                            returnActivity, imageFileName, new WeiboAuthenticationAsyncTaskCallback() {
    
                                @Override
                                public void onFailToShare() {
                                    failedToShareSNSToast.show();
                                    redirect(returnActivity, imageFileName, null, null, null, null);
                                }
    
                                @Override
                                public void onComplete(String url) {
                                    if (webview != null) {
                                        webview.loadUrl(url);
                                        webview.getSettings().setJavaScriptEnabled(true);
                                        webview.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                // Any URL containing "code=" is treated as the OAuth
                                                // redirect. Cookies are cleared before the new
                                                // instance starts. Returning true stops the
                                                // WebView's own navigation, so every other URL is
                                                // loaded explicitly.
                                                if (url != null && url.contains("code=")) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("SHARED_PREFERENCE_KEY_WEIBO_LOGIN_URL", url);
                                                    intent.setClass(WeiboActivity.this, WeiboActivity.class);
                                                    CookieManager.getInstance().removeAllCookie();
                                                    startActivity(intent);
                                                } else {
                                                    webview.loadUrl(url);
                                                }
                                                return true;
                                            }
                                        });
                                    }
                                }
                            });
                asyncTask.execute();
        }else{
            // Second phase: the state round-trips the values packed in
            // WeiboAuthenticationAsyncTask.doInBackground.
            String code = Uri.parse(url).getQueryParameter(PARAM_CODE);
            String state = Uri.parse(url).getQueryParameter(PARAM_STATE);
            String[] info = null;
            // For example, "returnActivity=post@withPersist=true" splits into two entries, giving
            // returnActivity "post" and withPersistParameter "true".
            info = state.split(SPLITTER);
            String withPersistParameter = null ;
            String afterLoginActivity = null;
            String imageFilePath = null;
            String returnActivity = null;
            for(int i = 0 ; i < info.length ; i++){
                // Entries are matched by substring, and withPersist is tested first, so an entry
                // whose text contains several keys is assigned to the earliest matching branch.
                if(info[i].contains(CALLBACK_PARAMETER_WITH_PERSIST)){
                    withPersistParameter = info[i].substring(info[i].indexOf(CONCAT) + 1);
                } else if(info[i].contains(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY)){
                    afterLoginActivity = info[i].substring(info[i].indexOf(CONCAT) + 1);
                } else if (info[i].contains("CALLBACK_IMAGE_FILE_NAME")) {
                    imageFilePath = info[i].substring(info[i].indexOf(CONCAT) + 1);
                } else if (info[i].contains("returnActivity")) {
                    returnActivity = info[i].substring(info[i].indexOf(CONCAT) + 1);
                }
            }
            if (code == null) {
                if(afterLoginActivity != null){
                    redirect(Uri.parse(afterLoginActivity).getAuthority() + Uri.parse(afterLoginActivity).getPath(),
                            imageFilePath, null, null, null, null);
                }else{
                    redirect(returnActivity, imageFilePath, null, null, null, null);
                }
            } else {
                boolean withPersist = false;
                if(withPersistParameter != null){
                    // Only the exact string "true" enables persisting; a missing or other value
                    // leaves it false.
                    withPersist = "true".equals(withPersistParameter);
                }
                WeiboGetTokenAsyncTask asyncTask = new WeiboGetTokenAsyncTask(code, returnActivity,
                        withPersist, afterLoginActivity, imageFilePath);
                asyncTask.execute();
            }
        }
    }

    /**
     * Builds the state string and authorize URL off the UI thread. A null result (encoding or
     * Weibo error) is turned into callback.onFailToShare() in onPostExecute.
     */
    public static class WeiboAuthenticationAsyncTask extends AsyncTask<Void, Void, String> {

        private ThetaBaseActivity activity;
        private WeiboAuthenticationAsyncTaskCallback callback;
        SimpleProgressDialogFragment dialog;
        private String returnActivity;
        private String url;
        private String state;
        private String imageFileName;
        
        public WeiboAuthenticationAsyncTask(ThetaBaseActivity activity, String returnActivity, String imageFileName,
                        WeiboAuthenticationAsyncTaskCallback callback) {
            this.imageFileName = imageFileName;
            this.activity = activity;
            this.returnActivity = returnActivity;
            this.callback = callback;
        }
        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(activity.getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected String doInBackground(Void... params) {
            // With returnActivity "post" and image "a.jpg", the default callback yields
            // "returnActivity=post@withPersist=true@CALLBACK_IMAGE_FILE_NAME=a.jpg".
            this.state = "returnActivity=" + returnActivity;
            if(callback.isWithPersist()){
                this.state += SPLITTER + CALLBACK_PARAMETER_WITH_PERSIST + CONCAT + "true";
            }
            if(callback.getAfterLoingActivityPath() != null){
                String encodedAfterLoginActivity = Uri.encode(callback.getAfterLoingActivityPath());
                this.state += SPLITTER + CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY + CONCAT +  encodedAfterLoginActivity;
            }
            if (imageFileName != null) {
                try {
                    this.state += SPLITTER + "CALLBACK_IMAGE_FILE_NAME" + CONCAT + URLEncoder.encode(imageFileName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("WeiboActivity", "error occurred when encode imageFileName", e);
                    return null;
                }
            }
            try {
                Oauth oauth = new Oauth();
                // Requests the "code" response type and passes the state along so it comes back on
                // the redirect URL.
                this.url = oauth.authorize(PARAM_CODE, this.state);
            } catch (WeiboException e) {
                Log.e("WeiboActivity", "error occurred when get code", e);
                return null;
            }
            return this.url;
        }

        @Override
        protected void onPostExecute(String givenUrl) {
            // Dismissed only while it is showing; allowing state loss lets this run even after the
            // activity has saved its state.
            if(dialog != null && dialog.getDialog() != null){
                dialog.dismissAllowingStateLoss();
            }
            if (givenUrl == null) {
                Log.e("WeiboActivity", "failed to get RequestToken");
                callback.onFailToShare();
                return;
            }
            // Connectivity is checked only after the URL is built, so without an active connection
            // the failure callback runs instead of loading the page.
            ConnectivityManager connection = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connection.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.isConnected()){
                callback.onComplete(givenUrl);
            }else{
                Log.e("WeiboActivity", "connection is notting");
                callback.onFailToShare();
            }
        }
    }
    
    /**
     * Subclasses must implement onComplete. The defaults persist the login, give no after-login
     * path and do nothing on failure.
     */
    public static abstract class WeiboAuthenticationAsyncTaskCallback {
        public abstract void onComplete(String url);
        public boolean isWithPersist(){
            return true;
        }
        public void onFailToShare(){
            
        }
        public String getAfterLoingActivityPath() {
            return null;
        }
    }
    
    /**
     * Inner (non-static) task, so it reaches this activity's settings methods, redirect() and
     * toast.
     */
    public class WeiboGetTokenAsyncTask extends AsyncTask<Void, Void, CallBackResult> {
        private String returnActivity;
        private String code;
        SimpleProgressDialogFragment dialog;
        boolean withPersist;
        AccessToken accessToken;
        String afterLoginActivity;
        String screenName;
        String imageFilePath;
        String expireIn;
        public WeiboGetTokenAsyncTask(String code, String returnActivity,
                        boolean withPersist, String afterLoginActivity, String imageFilePath) {
            this.code = code;
            this.returnActivity = returnActivity;
            this.withPersist = withPersist;
            this.afterLoginActivity = afterLoginActivity;
            this.imageFilePath = imageFilePath;
        }
        
        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(WeiboActivity.this.getFragmentManager(), "SimpleProgressDialog");
        }
        
        @Override
        protected CallBackResult doInBackground(Void... params) {
            // onCreate only starts this task with a non-null code; this guard is for any other
            // caller and leads to finishing without a redirect.
            if (code == null) {
                Log.e("WeiboActivity", "code is missing");
                return CallBackResult.NO_REQUEST_CODE;
            }
            Oauth oauth = new Oauth();
            Exception e = null;
            int count = 0;
            try {
                // One attempt, then up to five retries one second apart. A successful retry breaks
                // out with count below 5. If all five fail, including an interrupted sleep, count
                // reaches 5 and the first exception is logged.
                accessToken = oauth.getAccessTokenByCode(code);
            } catch (IllegalStateException | WeiboException e2) {
                e = e2;
                // retry up to 5 times, one second apart
                while (count < 5) {
                    try {
                        Thread.sleep(1000);
                        accessToken = oauth.getAccessTokenByCode(code);
                    } catch (IllegalStateException | WeiboException | InterruptedException e1) {
                        count++;
                        continue;
                    }
                    break;
                }
                if (count == 5) {
                    Log.e("WeiboActivity", "error occurred when get AccessToken", e);
                    return CallBackResult.FAILED;
                }
            }

            // A token exchange that returns null without throwing is also treated as failure.
            if (accessToken == null) {
                return CallBackResult.FAILED;
            }
            try {
                Users users = new Users(accessToken.getAccessToken());
                User user = users.showUserById(accessToken.getUid());
                this.screenName = user.getScreenName();
                // screenName and expireIn are assigned before the null check, so they may hold
                // values even when FAILED is returned.
                this.expireIn = Long.toString(accessToken.getExpiresTime());
                if (this.screenName == null || accessToken.getAccessToken() == null
                                || accessToken.getUid() == null) {
                    Log.e("WeiboActivity", "error occurred when get user info");
                    return CallBackResult.FAILED;
                }
            } catch (IllegalStateException | WeiboException e1) {
                Log.e("WeiboActivity", "error occurred when get UserName", e1);
                return CallBackResult.FAILED;
            }

            return CallBackResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(CallBackResult result) {
            if(dialog != null && dialog.getDialog() != null){
                dialog.dismissAllowingStateLoss();
            }
            // Settings are stored only when withPersist is set. The post flag is true only when
            // returning to "post", and false for every other screen.
            if (result == CallBackResult.SUCCESS) {
                if (withPersist) {
                    WeiboActivity.this.setWeiboShareSetting(this.accessToken,
                                    this.screenName);
                    if ("post".equals(returnActivity)) {
                        WeiboActivity.this.setWeiboPost(true);
                    } else {
                        // post以外で許可する画面が増えた場合ここのelseの内容を見直す
                        WeiboActivity.this.setWeiboPost(false);
                    }
                }
                WeiboActivity.this.redirect(returnActivity, imageFilePath,
                                this.accessToken, this.screenName, this.expireIn, afterLoginActivity);
            } else if (result == CallBackResult.NO_REQUEST_CODE){
                failedToShareSNSToast.show();
                WeiboActivity.this.finish();
            }
            else {
                // Any other failure wipes stored Weibo settings and the post flag, then still
                // redirects, possibly with a null token and screen name.
                WeiboActivity.this.clearWeiboShareSetting();
                WeiboActivity.this.setWeiboPost(false);
                failedToShareSNSToast.show();
                WeiboActivity.this.redirect(returnActivity, imageFilePath,
                                this.accessToken, this.screenName, this.expireIn, afterLoginActivity);
            }
        }
    }

    /**
     * Outcome of WeiboGetTokenAsyncTask, read in its onPostExecute to pick persist-and-redirect,
     * finish, or clear-and-redirect.
     */
    public enum CallBackResult {
        SUCCESS, FAILED, NO_REQUEST_CODE;
    }

    /**
     * Entry point for other screens. When the app is not in the foreground, the launch is stored
     * in onActivityStartListener instead of run now; a later call replaces any earlier stored
     * listener.
     */
    public static void startView(final Activity activity, final String returnActivity, final String imageFileName) {
        if (isApplicationForeground(activity)) {
            startViewWeibo(activity, returnActivity, imageFileName);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewWeibo(activity, returnActivity, imageFileName);
                }
            };
        }
    }

    private static void startViewWeibo(Context context, final String returnActivity, final String imageFileName) {
        // Sets the extras the first phase of onCreate reads; the login URL extra is left unset, so
        // authorization starts.
        Intent intent = new Intent(context, WeiboActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("returnActivity", returnActivity);
        intent.putExtra("CALLBACK_IMAGE_FILE_NAME", imageFileName);
        context.startActivity(intent);
    }

    /**
     * Maps returnActivity names to screens; only "login" also receives the token, screen name,
     * expiry and after-login path. An unknown or null name starts nothing but the activity still
     * finishes.
     */
    private void redirect(String returnActivityName, String imageFileName, AccessToken accessToken, String screenName
                ,String expireIn, String afterLoginActivityPath) {
        Intent intent = null;
        if ("setting/top".equals(returnActivityName)) {
            intent = new Intent(this, SettingTopActivity.class);
        } else if ("post".equals(returnActivityName)) {
            intent = new Intent(this, PostActivity.class);
        } else if ("sphere/view".equals(returnActivityName)) {
            intent = new Intent(this, SphereViewActivity.class);
        } else if ("login".equals(returnActivityName)) {
            intent = new Intent(this, LoginActivity.class);
            intent.setAction(WeiboActivity.ACTION_LOGIN_COMPLETE);
            intent.putExtra(WeiboActivity.INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN,
                            afterLoginActivityPath);
            intent.putExtra(WeiboActivity.INTENT_KEY_ACCESS_TOKEN, accessToken);
            intent.putExtra(WeiboActivity.INTENT_KEY_SCREEN_NAME, screenName);
            intent.putExtra(WeiboActivity.INTENT_KEY_EXPIRE_IN, expireIn);
        }
        if (intent != null) {
            // NEW_TASK replaces any earlier flags; SINGLE_TOP with CLEAR_TOP reuses an existing
            // instance of the target and removes activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (imageFileName != null) {
                // The image name is forwarded under a different key than the one this activity
                // reads.
                intent.putExtra("EXTRA_NAME_IMAGE_FILE_NAME", imageFileName);
            }
            startIntent(intent);
        }
        // Finishing unconditionally keeps this login screen off the back stack whether or not a
        // target was started.
        finish();
    }
    
    /**
     * Same foreground check as startView: starts at once, or stores the start in
     * onActivityStartListener to run when that listener is invoked.
     */
    private void startIntent(final Intent intent) {
        if (isApplicationForeground(this)) {
            startActivity(intent);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startActivity(intent);
                }
            };
        }
    }
}
