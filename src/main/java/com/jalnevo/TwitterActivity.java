/*
 * Runs a Twitter OAuth sign-in through twitter4j in two passes of the same activity. Started
 * without data, onCreate runs TwitterAuthenticationAsyncTask, which builds a callback URL carrying
 * the return target, gets a request token and opens the authentication page. Started again with
 * the callback URI, onCreate runs TwitterCallBackAsyncTask, which trades the verifier for an
 * access token, reads the user's names and hands them to redirect. The two passes share the
 * request token and OAuth object only through static fields, so the first pass must have run in
 * the same process. redirect maps a return key to a target activity and always finishes this one.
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

import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.view.SimpleProgressDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class TwitterActivity extends ThetaBaseActivity {
	public static final String ACTION_LOGIN_COMPLETE = "ACTION_LOGIN_COMPLETE";

	public static final String INTENT_KEY_SCREEN_NAME = "INTENT_KEY_SCREEN_NAME";
	public static final String INTENT_KEY_NAME = "INTENT_KEY_NAME";
	public static final String INTENT_KEY_ACCESS_TOKEN = "INTENT_KEY_ACCESS_TOKEN";
	public static final String INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN = "INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN";

	/**
	 * Static so that the callback pass, a new activity instance, can reach what the first pass
	 * created; both stay null until a request token has been asked for.
	 */
	private static RequestToken requestToken = null;
	private static OAuthAuthorization oauth = null;

	private static final String CALLBACK_TWITTER_HOST = "twitter";

	private static final String CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY = "CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY";
	public static final String CALLBACK_PARAMETER_WITH_PERSIST = "withPersist";
	public static final String CALLBACK_OAUTH_VERIFIER = "oauth_verifier";

	/**
	 * Only onComplete must be supplied; by default the login is persisted, no after-login path is
	 * added to the callback and a failure does nothing.
	 */
	public abstract static class TwitterAuthenticationAsyncTaskManager {
		public boolean isWithPersist() {
			return true;
		}

		public String getAfterLoingActivityPath() {
			return null;
		}

		public void onFailToShare() {
		}

		public abstract void onComplete(String url);
	}

	/**
	 * Static nested task, so it reaches the activity only through the reference passed in; it
	 * writes the shared static oauth and requestToken.
	 */
	public static class TwitterAuthenticationAsyncTask extends AsyncTask<Void, Void, String> {
		private ThetaBaseActivity activity;
		private String returnActivity;
		private String imageFileName;

		private TwitterAuthenticationAsyncTaskManager manager;

		public TwitterAuthenticationAsyncTask(ThetaBaseActivity activity, String returnActivity, String imageFileName, TwitterAuthenticationAsyncTaskManager manager) {
			this.activity = activity;
			this.returnActivity = returnActivity;
			this.imageFileName = imageFileName;
			this.manager = manager;
		}

		private String url;

		SimpleProgressDialogFragment dialog;

		@Override
		protected void onPreExecute() {
			dialog = new SimpleProgressDialogFragment();
			dialog.show(activity.getFragmentManager(), "SimpleProgressDialog");
		}

		@Override
		protected String doInBackground(Void... params) {

			String callbackurl = activity.getScheme() + "://" + CALLBACK_TWITTER_HOST + "?returnActivity=" + returnActivity;
			if (manager.isWithPersist()) {
				callbackurl += "&withPersist=true";
			}
			// Any encoding failure returns null, which onPostExecute turns into onFailToShare.
			if (manager.getAfterLoingActivityPath() != null) {
				try {
					String encoded = URLEncoder.encode(manager.getAfterLoingActivityPath(), "UTF-8");
					callbackurl += "&CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY=" + encoded;
				} catch (UnsupportedEncodingException e) {
					Log.e("TwitterAuthentication", "error occurred when encode activity path after login", e);
					return null;
				}
			}
			if (imageFileName != null) {
				try {
					// URLEncoder turns spaces into "+", so "a b.jpg" is sent as "a+b.jpg";
					// getQueryParameter on the callback decodes it back.
					callbackurl += "&CALLBACK_IMAGE_FILE_NAME=" + URLEncoder.encode(imageFileName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e("TwitterAuthentication", "error occurred when encode imageFileName", e);
					return null;
				}
			}

			try {
				// The callback URL goes as it is: getOAuthRequestToken encodes it for the request.
				Configuration conf = ConfigurationContext.getInstance();
				// Replaces any OAuth object left from an earlier attempt, so the callback must
				// pair with the newest request token.
				oauth = new OAuthAuthorization(conf);
				ThetaApplication app = ThetaApplication.getInstance();
				oauth.setOAuthConsumer(app.getString(R.string.twitter_consumer_key), app.getString(R.string.twitter_consumer_secret));

				requestToken = oauth.getOAuthRequestToken(callbackurl);

			} catch (TwitterException e) {
				Log.e("TwitterAuthentication", "error occurred when get RequestToken", e);
				return null;
			}
			// With no token, url stays null and the caller takes the failure path.
			if (requestToken != null) {
				url = requestToken.getAuthenticationURL();
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.getDialog() != null) {
				dialog.dismissAllowingStateLoss();
			}
			if (result == null) {
				Log.e("TwitterActivity", "failed to get RequestToken");
				manager.onFailToShare();

			} else {
				// getActiveNetworkInfo returns null when no network is active, which counts as not
				// connected; this check runs after the token was already fetched.
				ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nActiveNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = (nActiveNetwork != null && nActiveNetwork.isConnected());
				if (isConnected) {
					manager.onComplete(result);
				} else {
					Log.e("TwitterActivity", "connection is notting");
					manager.onFailToShare();
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri == null) { // 通常
			Intent intent = getIntent();
			final String returnActivity = intent.getStringExtra("returnActivity");
			final String imageFileName = intent.getStringExtra("CALLBACK_IMAGE_FILE_NAME");

			// This manager keeps the defaults, so a login started here always persists and never
			// carries an after-login path.
			TwitterAuthenticationAsyncTask async = new TwitterAuthenticationAsyncTask(this, returnActivity, imageFileName, new TwitterAuthenticationAsyncTaskManager() {
				@Override
				public void onFailToShare() {
					failedToShareSNSToast.show();
					redirect(returnActivity, imageFileName, null, null, null, null);
				}

				@Override
				public void onComplete(String url) {
					// Opens the authentication URL outside the app and ends this pass; the else
					// branch below reads the parameters that the callback URL carries.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startIntent(intent);

					finish();
				}
			});
			async.execute();

		} else { // コールバック戻り
			final String oauthVerifier = uri.getQueryParameter(CALLBACK_OAUTH_VERIFIER);
			String withPersistParameter = uri.getQueryParameter(CALLBACK_PARAMETER_WITH_PERSIST);
			if (oauthVerifier != null) {
				// Only the exact string "true" persists; an absent parameter means false.
				boolean withPersist = "true".equals(withPersistParameter);
				TwitterCallBackAsyncTask async = new TwitterCallBackAsyncTask(oauthVerifier, uri, withPersist);
				async.execute();
			} else if (uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY) != null) {
				redirect(Uri.parse(uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY)).getAuthority() + Uri.parse(uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY)).getPath(),
						uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"), null, null, null, null);
			} else {
				redirect(uri.getQueryParameter("returnActivity"), uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"), null, null, null, null);
			}
		}

	}

	/**
	 * NO_REQUEST_TOKEN is kept apart from FAILED so that onPostExecute neither clears stored
	 * settings nor redirects when the first pass left no state.
	 */
	public enum CallBackResult {
		SUCCESS, FAILED, NO_REQUEST_TOKEN
	}

	/**
	 * Inner class, so it uses this activity's fragment manager, resources and redirect directly.
	 */
	public class TwitterCallBackAsyncTask extends AsyncTask<Void, Void, CallBackResult> {
		private String verify;
		private Uri uri;
		AccessToken accessToken;
		String screenName;
		String name;
		boolean withPersist;
		SimpleProgressDialogFragment dialog;

		public TwitterCallBackAsyncTask(String verify, Uri uri, boolean withPersist) {
			this.verify = verify;
			this.uri = uri;
			this.withPersist = withPersist;
		}

		/**
		 * Defaults to persisting the login.
		 */
		public TwitterCallBackAsyncTask(String verify, Uri uri) {
			this(verify, uri, true);

		}

		@Override
		protected void onPreExecute() {
			dialog = new SimpleProgressDialogFragment();
			dialog.show(getFragmentManager(), "SimpleProgressDialog");
		}

		@Override
		protected CallBackResult doInBackground(Void... params) {
			try {
				// Both statics are null when the first pass never ran in this process or failed
				// before setting them.
				if (oauth == null || requestToken == null) {
					Log.e("TwitterCallBack", "request is missing");
					return CallBackResult.NO_REQUEST_TOKEN;
				}

				accessToken = oauth.getOAuthAccessToken(requestToken, verify);

			} catch (TwitterException e) {
				Log.e("TwitterCallBack", "error occurred when get AccessToken", e);
				return CallBackResult.FAILED;
			}

			if (accessToken != null) {
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
				twitter.setOAuthAccessToken(accessToken);
				try {
					// IllegalStateException and TwitterException from these calls are logged and
					// fall through to FAILED below.
					screenName = twitter.getScreenName();
					User user = twitter.verifyCredentials();
					name = user.getName();
					// Any missing name or token part counts as failure even though the calls
					// succeeded.
					if (screenName == null || name == null || accessToken.getToken() == null || accessToken.getTokenSecret() == null) {
						Log.e("TwitterCallBack", "error occurred when get user info");
						return CallBackResult.FAILED;
					}
					return CallBackResult.SUCCESS;
				} catch (IllegalStateException e) {
					Log.e("TwitterCallBack", "error occurred when get UserName", e);
				} catch (TwitterException e) {
					Log.e("TwitterCallBack", "error occurred when get UserName", e);
				}
			}

			return CallBackResult.FAILED;
		}

		@Override
		protected void onPostExecute(CallBackResult result) {
			if (dialog != null && dialog.getDialog() != null) {
				dialog.dismissAllowingStateLoss();
			}
			String returnActivity = uri.getQueryParameter("returnActivity");
			String afterLoginActivity = uri.getQueryParameter(CALLBACK_PARAMETER_AFTER_LOGIN_ACTIVITY);
			if (result == CallBackResult.SUCCESS) {
				// Saves the token and screen name, and turns posting on only when the login was
				// started from "post".
				if (withPersist) {
					setTwitterShareSetting(accessToken, screenName, null);

					if ("post".equals(returnActivity)) {
						setTwitterPost(true);
					} else {
						setTwitterPost(false);
					}
				}
				// The after-login path is forwarded only to the "login" target; other targets
				// ignore it.
				redirect(returnActivity, uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"), accessToken, screenName, name, afterLoginActivity);
			} else if (result == CallBackResult.NO_REQUEST_TOKEN) {
				failedToShareSNSToast.show();
				finish();
			} else {
				// On failure stored Twitter settings are cleared, posting is turned off, and the
				// user is still returned to where the login began.
				clearTwitterShareSetting();
				setTwitterPost(false);
				failedToShareSNSToast.show();
				redirect(returnActivity, uri.getQueryParameter("CALLBACK_IMAGE_FILE_NAME"), accessToken, screenName, name, afterLoginActivity);
			}

		}

	}

	/**
	 * When the app is not in the foreground the start is deferred by storing a listener in the
	 * inherited static field instead of starting now.
	 */
	public static void startView(final Activity activity, final String returnActivity, final String imageFileName) {
		if (isApplicationForeground(activity)) {
			startViewTwitter(activity, returnActivity, imageFileName);

		} else {
			onActivityStartListener = new OnActivityStartListener() {

				@Override
				public void onStartActivity() {
					startViewTwitter(activity, returnActivity, imageFileName);
				}
			};
		}

	}

	/**
	 * These extra keys are the ones onCreate reads on the first pass.
	 */
	private static void startViewTwitter(Context context, String returnActivity, String imageFileName) {
		Intent intent = new Intent(context, TwitterActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("returnActivity", returnActivity);
		intent.putExtra("CALLBACK_IMAGE_FILE_NAME", imageFileName);
		context.startActivity(intent);
	}

	/**
	 * An unknown or null returnActivity starts nothing, yet the activity still finishes.
	 */
	private void redirect(String returnActivity, String imageFileName, AccessToken token, String screenName, String name, String activityPathAfterLogin) {
		Intent intent = null;
		if ("setting/top".equals(returnActivity)) {
			intent = new Intent(this, SettingTopActivity.class);
		} else if ("post".equals(returnActivity)) {
			intent = new Intent(this, PostActivity.class);
		} else if ("sphere/view".equals(returnActivity)) {
			intent = new Intent(this, SphereViewActivity.class);
		} else if ("login".equals(returnActivity)) {
			intent = new Intent(this, LoginActivity.class);
			intent.setAction(ACTION_LOGIN_COMPLETE);
			intent.putExtra(INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN, activityPathAfterLogin);
			intent.putExtra(INTENT_KEY_ACCESS_TOKEN, token);
			intent.putExtra(INTENT_KEY_SCREEN_NAME, screenName);
			intent.putExtra(INTENT_KEY_NAME, name);
		}
		if (intent != null) {
			// setFlags replaces any earlier flags, so it must come before the addFlags calls;
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and drops
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (imageFileName != null) {
				// The image name is passed on under a different key from the one used inside the
				// callback URL.
				intent.putExtra("EXTRA_NAME_IMAGE_FILE_NAME", imageFileName);
			}

			startIntent(intent);
		}
		finish();

	}

	private void startIntent(final Intent intent) {
		// Same deferral as startView: if the app is in the background the intent is kept in a
		// listener rather than started.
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
