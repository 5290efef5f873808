/*
 * Drives sign-in through Facebook, Weibo or Twitter and turns the result into an app session.
 * Callers launch it through startView or startViewLogin with an ACTION_VIEW intent that names the
 * network and a redirect path, and onCreate then runs that network's authorization. The
 * ACTION_LOGIN_COMPLETE and ACTION_LOGIN_COMPLETE_WEIBO actions deliver a granted Twitter or Weibo
 * token. Every token ends in AsyncGetAccessTokenTask, which trades it through ThetaApiConnector
 * for an API access token off the main thread. The task then opens sign-up, shows a failure toast,
 * or redirects to the requested path. The static screenMode and failedToLoginToast are shared by
 * every instance.
 */
package com.jalnevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.entity.Facebook;
import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.sphere.ScreenMode;
import com.jalnevo.view.SimpleProgressDialogFragment;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import twitter4j.auth.AccessToken;

public class LoginActivity extends ThetaBaseActivity {
	/**
	 * Values for the EXTRA_NAME_LOGIN_RESULT extra of the redirect intent; within this class only
	 * LOGIN_RESULT_OK is ever sent, by a successful AsyncGetAccessTokenTask.
	 */
	public static final String LOGIN_RESULT_OK = "ok";
	public static final String LOGIN_RESULT_CANCELED = "canceled";
	public static final String LOGIN_RESULT_INVALID_USERSESSION = "invalidUsersession";
	public static final String LOGIN_RESULT_NO_USERSESSION = "noUsersession";
	public static final String CALLED_FROM_LOGIN = "login";
	/**
	 * Extra keys that redirectLoginActivity sets on the redirect intent: apiStatus holds a status
	 * string such as "200", and loginResult holds one of the LOGIN_RESULT values.
	 */
	public static final String EXTRA_NAME_API_STATUS = "apiStatus";
	public static final String EXTRA_NAME_LOGIN_RESULT = "loginResult";
	public static final String LOGIN_FACEBOOK_FAILED = "facebookLoginFailed";
	/**
	 * Extra keys that startViewLogin writes and onCreate reads back in its ACTION_VIEW branch.
	 */
	protected static final String EXTRA_NAME_LOGIN_WITH_SNS = "loginWithSNS";
	public static final String ACTIVITY_PATH = "login";
	protected static final String EXTRA_NAME_REDIRECT_PARAMS = "redirectParams";
	protected static final String EXTRA_NAME_REDIRECT_PATH = "redirectPath";

	/**
	 * Outcome of doInBackground: SUCCESS when the API returned a token, NOT_REGISTERED when it
	 * returned null, and FAILED when it threw ThetaApiException.
	 */
	public enum GetAccessTokenResult {
		SUCCESS, NOT_REGISTERED, FAILED;
	}

	/**
	 * onCreate treats every value other than FACEBOOK or WEIBO as Twitter, including a missing
	 * extra.
	 */
	public enum LOGIN_WITH_SNS {
		TWITTER, FACEBOOK, WEIBO;
	}

	private ThetaApplication app;
	/**
	 * Static so that the value set in startViewLogin reaches the instance that later builds the
	 * redirect intent; each startViewLogin call overwrites it for all instances.
	 */
	private static ScreenMode screenMode;
	/**
	 * Used only by the Weibo flow, which shows the authorization page inside this screen.
	 */
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_code);
		webview = (WebView) findViewById(R.id.webView1);

		app = (ThetaApplication) getApplication();
		Intent intent = getIntent();

		// ACTION_VIEW is the fresh start from startViewLogin, and the two completion actions bring
		// back a granted token; any other action leaves the screen showing its bare layout.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			LOGIN_WITH_SNS sns = (LOGIN_WITH_SNS) intent
					.getSerializableExtra(EXTRA_NAME_LOGIN_WITH_SNS);

			if (LOGIN_WITH_SNS.FACEBOOK.equals(sns)) {

				// Shown now and handed to the token task, so one spinner covers both the SDK login
				// and the API exchange; onPreExecute creates its own dialog only when none was
				// set.
				final SimpleProgressDialogFragment dialog = new SimpleProgressDialogFragment();
				dialog.show(getFragmentManager(), "SimpleProgressDialog");

				final String redirectPath = intent
						.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
				// This is null when the caller passed no params, because startViewLogin adds this
				// extra only for a non-null map.
				final Map<String, String> redirectParams = (HashMap<String, String>) intent
						.getSerializableExtra(EXTRA_NAME_REDIRECT_PARAMS);

				Facebook.loginToFacebook(this, new Facebook.OnLoginListener() {
					@Override
					public void onSuccess(LoginResult loginResult,
							Profile profile) {

						String accessToken = loginResult.getAccessToken()
								.getToken();
						String userName = profile.getName();
						// saveAsLogin runs with the profile name before the API exchange starts,
						// so it happens whatever that exchange returns.
						Facebook.saveAsLogin(LoginActivity.this, userName);
						// The status starts as "200"; it is forwarded as apiStatus on success and
						// replaced by the exception's status on failure.
						AsyncGetAccessTokenTask asyncTask = new AsyncGetAccessTokenTask(
								String.valueOf(HttpURLConnection.HTTP_OK),
								redirectPath, redirectParams, userName,
								accessToken);
						asyncTask.setDialog(dialog);
						asyncTask.execute();
					}

					@Override
					public void onCancel() {
						backToPreviousScreen();
					}

					@Override
					public void onError(FacebookException exception) {
						failedToLoginToast.show();
						backToPreviousScreen();
					}

					private void backToPreviousScreen() {
						// Close Progress Dialog and LoginActivity
						if (dialog != null && dialog.getDialog() != null) {
							dialog.dismissAllowingStateLoss();
						}
						LoginActivity.this.finish();
					}
				});
			} else if (LOGIN_WITH_SNS.WEIBO.equals(sns)) {

				final String redirectPath = intent
						.getStringExtra(EXTRA_NAME_REDIRECT_PATH);
				// Uri.parse needs a non-null redirectPath; for example, a path ending in
				// ?SPHERE_IMAGE_FILENAME=a.jpg yields a.jpg, and a path without that parameter
				// yields null.
				Uri uri = Uri.parse(redirectPath);
				String imageFilePath = uri
						.getQueryParameter("SPHERE_IMAGE_FILENAME");

				WeiboActivity.WeiboAuthenticationAsyncTaskCallback callback = new WeiboActivity.WeiboAuthenticationAsyncTaskCallback() {

					@Override
					public boolean isWithPersist() {
						return false;
					}

					@Override
					public void onFailToShare() {
						failedToLoginToast.show();
						LoginActivity.this.finish();
					}

					@Override
					public void onComplete(String url) {
						// Loads the authorization URL in the embedded WebView and from then on
						// intercepts every navigation it makes.
						if (webview != null) {

							webview.loadUrl(url);
							webview.getSettings().setJavaScriptEnabled(true);
							webview.setWebViewClient(new WebViewClient() {
								@Override
								public boolean shouldOverrideUrlLoading(
										WebView view, String url) {
									// A URL containing code= is passed to WeiboActivity under the
									// preference-named key, cookies are cleared, and this screen
									// closes. Other URLs are loaded by hand. Returning true in
									// both cases keeps the WebView from handling the navigation
									// itself.
									if (url != null && url.contains("code=")) {
										Intent intent = new Intent();
										intent.putExtra(
												"SHARED_PREFERENCE_KEY_WEIBO_LOGIN_URL",
												url);
										intent.setClass(LoginActivity.this,
												WeiboActivity.class);
										CookieManager.getInstance()
												.removeAllCookie();
										startActivity(intent);
										LoginActivity.this.finish();
									} else {
										webview.loadUrl(url);
									}
									return true;
								}

							});

						}
					}

					@Override
					public String getAfterLoingActivityPath() {
						return redirectPath;
					}
				};

				// The task reports through callback: onComplete keeps this screen open for the
				// WebView, while onFailToShare shows the toast and finishes.
				WeiboActivity.WeiboAuthenticationAsyncTask asyncTask = new WeiboActivity.WeiboAuthenticationAsyncTask(
						this, LoginActivity.ACTIVITY_PATH, imageFilePath,
						callback);
				asyncTask.execute();
			} else {

				final String redirectPath = intent
						.getStringExtra(EXTRA_NAME_REDIRECT_PATH);

				Uri uri = Uri.parse(redirectPath);

				String imageFilePath = uri
						.getQueryParameter("SPHERE_IMAGE_FILENAME");

				TwitterActivity.TwitterAuthenticationAsyncTaskManager twitterAsyncTaskManager = new TwitterActivity.TwitterAuthenticationAsyncTaskManager() {

					@Override
					public boolean isWithPersist() {
						return false;
					}

					@Override
					public void onFailToShare() {
						failedToLoginToast.show();
						LoginActivity.this.finish();
					}

					// Unlike Weibo, the Twitter authorization URL goes to whatever handles
					// ACTION_VIEW for it, and this activity finishes at once.
					@Override
					public void onComplete(String url) {
						// 認可ページにIntentを投げる
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));

						LoginActivity.this.startActivity(intent);
						LoginActivity.this.finish();
					}

					@Override
					public String getAfterLoingActivityPath() {
						return redirectPath;
					}
				};
				TwitterActivity.TwitterAuthenticationAsyncTask twitterAsyncTask = new TwitterActivity.TwitterAuthenticationAsyncTask(
						this, LoginActivity.ACTIVITY_PATH, imageFilePath,
						twitterAsyncTaskManager);

				twitterAsyncTask.execute();
			}

		} else if ("ACTION_LOGIN_COMPLETE".equals(intent.getAction())) {

			// ログイン完了時の処理
			AccessToken accessToken = (AccessToken) intent
					.getSerializableExtra("INTENT_KEY_ACCESS_TOKEN");

			// A missing token only logs and closes the screen; no toast is shown on this path.
			if (accessToken != null) {

				String id = intent
						.getStringExtra("INTENT_KEY_SCREEN_NAME");

				// Twitter is the only network that supplies both a screen name and a display name,
				// and both reach setTwitterShareSetting after success.
				String name = intent.getStringExtra(TwitterActivity.INTENT_KEY_NAME);
				// リダイレクト先のパスを取得
				String redirectPath = intent
						.getStringExtra("INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN");
				String redirectTo = null;

				Map<String, String> params = new HashMap<String, String>();
				if (redirectPath.startsWith(getScheme() + "://sphere/view")
						|| redirectPath.startsWith(getScheme()
								+ "://sphere/externalappview")) {
					redirectTo = "post";
					params.put("redirectTo", redirectTo);
					params.put(
							"SPHERE_IMAGE_FILENAME",
							intent.getStringExtra("EXTRA_NAME_IMAGE_FILE_NAME"));
				}

				new AsyncGetAccessTokenTask(
						String.valueOf(HttpURLConnection.HTTP_OK),
						redirectPath, params, id, name, accessToken).execute();

			} else {
				android.util.Log
						.e("LoginActivity",
								"error occurred when access token is nothing.");
				finish();
			}

		} else if ("ACTION_LOGIN_COMPLETE_WEIBO".equals(intent
				.getAction())) {

			// ログイン完了時の処理
			com.jalnevo.weibo4j.http.AccessToken accessToken = (com.jalnevo.weibo4j.http.AccessToken) intent
					.getSerializableExtra("INTENT_KEY_ACCESS_TOKEN");

			// Same handling as the Twitter completion branch, except that only a screen name is
			// read and the Weibo token goes to the five-argument constructor.
			if ((accessToken != null)) {

				String id = intent
						.getStringExtra("INTENT_KEY_SCREEN_NAME");

				// リダイレクト先のパスを取得
				String redirectPath = intent
						.getStringExtra("INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN");
				String redirectTo = null;

				Map<String, String> params = new HashMap<String, String>();
				if (redirectPath.startsWith(getScheme() + "://sphere/view")
						|| redirectPath.startsWith(getScheme()
								+ "://sphere/externalappview")) {
					redirectTo = "post";
					params.put("redirectTo", redirectTo);
					params.put(
							"SPHERE_IMAGE_FILENAME",
							intent.getStringExtra("EXTRA_NAME_IMAGE_FILE_NAME"));
				}

				new AsyncGetAccessTokenTask(
						String.valueOf(HttpURLConnection.HTTP_OK),
						redirectPath, params, id, accessToken).execute();

			} else {
				android.util.Log
						.e("LoginActivity",
								"error occurred when access token is nothing.");
				finish();
			}

		}
	}

	/**
	 * When the app is in the foreground the redirect happens now; otherwise it is stored in
	 * onActivityStartListener and runs only when that listener's onStartActivity is called, and a
	 * later assignment before then replaces it.
	 */
	private void redirect(final String apiStatus, final String loginResult,final String path, final Map<String, String> redirectParams) {
		if (isApplicationForeground(this)) {
			redirectLoginActivity(apiStatus, loginResult, path, redirectParams);
		} else {
			onActivityStartListener = new OnActivityStartListener() {
				@Override
				public void onStartActivity() {
					redirectLoginActivity(apiStatus, loginResult, path,redirectParams);
				}
			};
		}
	}

	/**
	 * Opens the path as an ACTION_VIEW URI in a new task, clearing activities above an existing
	 * target and reusing it when it is on top. Each redirectParams entry becomes a string extra
	 * under its own key. The application's user session is set to null after the target starts,
	 * and then this screen finishes.
	 */
	private void redirectLoginActivity(String apiStatus, String loginResult,String path, Map<String, String> redirectParams) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("calledFrom", CALLED_FROM_LOGIN);
		intent.putExtra(EXTRA_NAME_API_STATUS, apiStatus);
		intent.putExtra(EXTRA_NAME_LOGIN_RESULT, loginResult);
		// Read from the static field, so it holds whatever the most recent startViewLogin call
		// stored.
		intent.putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", screenMode);

		if (redirectParams != null) {
			for (String key : redirectParams.keySet()) {
				Log.d("LoginActivity", key + " = " + redirectParams.get(key));
				intent.putExtra(key, redirectParams.get(key));
			}
		}

		startActivity(intent);
		// セッション情報を削除
		app.setUserSession(null);
		finish();
	}

	/**
	 * Uses the same foreground check as redirect; when the app is in the background, the launch
	 * waits in the shared onActivityStartListener.
	 */
	public static void startView(final Activity activity, final LOGIN_WITH_SNS sns,
			final String redirectPath, final HashMap<String, String> redirectParams,final ScreenMode screenMode) {
		if (isApplicationForeground(activity)) {
			startViewLogin(activity, sns, redirectPath, redirectParams,screenMode);
		} else {
			onActivityStartListener = new OnActivityStartListener() {
				@Override
				public void onStartActivity() {
					startViewLogin(activity, sns, redirectPath, redirectParams,screenMode);
				}
			};
		}
	}

	/**
	 * Stores screenMode statically before the launch because redirectLoginActivity reads it later;
	 * request code 1 means the calling activity gets an onActivityResult callback when this screen
	 * finishes.
	 */
	public static void startViewLogin(Activity activity, LOGIN_WITH_SNS sns,String redirectPath, HashMap<String, String> redirectParams,ScreenMode screenMode) {
		LoginActivity.screenMode = screenMode;
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(EXTRA_NAME_LOGIN_WITH_SNS, sns);
		intent.putExtra(EXTRA_NAME_REDIRECT_PATH, redirectPath);
		intent.putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", screenMode);

		if (redirectParams != null) {
			intent.putExtra(EXTRA_NAME_REDIRECT_PARAMS, redirectParams);
		}

		activity.startActivityForResult(intent,1);
	}

	// Toast
	private static Toast failedToLoginToast;

	/**
	 * Creates the Toast only on the first call, using the application context so that it does not
	 * hold this activity; later calls keep the existing instance.
	 */
	@Override
	@SuppressLint("ShowToast")
	protected void makeToast() {
		if (failedToLoginToast == null) {
			failedToLoginToast = Toast.makeText(getApplicationContext(),
					R.string.text_failed_to_login, Toast.LENGTH_LONG);
		}
	}

	/**
	 * The constructor used fixes sns, and sns decides which token doInBackground sends and which
	 * follow-up onPostExecute takes. status starts as the caller's value and is overwritten only
	 * when the API throws.
	 */
	protected class AsyncGetAccessTokenTask extends
			AsyncTask<Void, Void, GetAccessTokenResult> {
		private String status;
		private String errorCode;
		private Map<String, String> redirectParams;
		private String redirectPath;
		private com.jalnevo.api.entity.AccessToken accessToken = null;
		private LOGIN_WITH_SNS sns;
		private AccessToken twitterAccessToken;
		private String facebookAccessToken;
		private String twitterScreenName;
		private String twitterName;
		private com.jalnevo.weibo4j.http.AccessToken weiboAccessToken;
		private String facebookUserName;
		private String weiboScreenName;
		SimpleProgressDialogFragment dialog;

		public AsyncGetAccessTokenTask(String status, String redirectPath,
				Map<String, String> redirectParams) {

			this.status = status;

			this.redirectPath = redirectPath;

			this.redirectParams = redirectParams;
			sns = LOGIN_WITH_SNS.FACEBOOK;

		}

		public AsyncGetAccessTokenTask(String status, String redirectPath,
				Map<String, String> redirectParams, String weiboScreenName,
				com.jalnevo.weibo4j.http.AccessToken weiboAccessToken) {
			this.status = status;
			this.redirectPath = redirectPath;
			this.redirectParams = redirectParams;
			this.weiboScreenName = weiboScreenName;
			this.weiboAccessToken = weiboAccessToken;
			sns = LOGIN_WITH_SNS.WEIBO;

		}

		public AsyncGetAccessTokenTask(String status, String redirectPath,
				Map<String, String> redirectParams, String userName,
				String facebookAccessToken) {
			this.status = status;
			this.redirectPath = redirectPath;
			this.redirectParams = redirectParams;
			this.facebookUserName = userName;
			this.facebookAccessToken = facebookAccessToken;
			sns = LOGIN_WITH_SNS.FACEBOOK;
		}

		public AsyncGetAccessTokenTask(String status, String redirectPath,
				Map<String, String> redirectParams, String twitterScreenName,
				String twitterName, AccessToken accessToken) {
			this.status = status;
			this.redirectPath = redirectPath;
			this.redirectParams = redirectParams;
			this.twitterAccessToken = accessToken;
			this.twitterScreenName = twitterScreenName;
			this.twitterName = twitterName;
			sns = LOGIN_WITH_SNS.TWITTER;
		}

		/**
		 * Must be called before execute(); otherwise onPreExecute creates and shows a separate
		 * dialog.
		 */
		public void setDialog(SimpleProgressDialogFragment dialog) {
			this.dialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				dialog = new SimpleProgressDialogFragment();
				dialog.show(getFragmentManager(), "SimpleProgressDialog");
			}
		}

		@Override
		protected GetAccessTokenResult doInBackground(Void... params) {
			GetAccessTokenResult result;
			SharedPreferences preferences = getSharedPreferences(
					"RICOH_THETA", Activity.MODE_PRIVATE);
			try {
				// Exactly one branch runs, because every constructor sets sns; the Weibo branch
				// sends the raw token string from getAccessToken().
				if (LOGIN_WITH_SNS.FACEBOOK.equals(this.sns)) {
					accessToken = ThetaApiConnector
							.postAccessToken(facebookAccessToken);
				} else if (LOGIN_WITH_SNS.TWITTER.equals(this.sns)) {
					accessToken = ThetaApiConnector
							.postAccessToken(twitterAccessToken);
				} else if (LOGIN_WITH_SNS.WEIBO.equals(this.sns)) {
					accessToken = ThetaApiConnector
							.postWeiboAccessToken(weiboAccessToken
									.getAccessToken());
				}

				// A null token returned without an exception counts as an unregistered user rather
				// than a failure.
				if (accessToken != null) {

					// commit() writes synchronously, which is acceptable here because
					// doInBackground runs off the main thread; the token itself is saved later by
					// saveAccessToken, on the main thread.
					SharedPreferences.Editor e = preferences.edit();
					e.putString("SHARED_PREFERENCE_KEY_ACCOUNT_NAME",
							accessToken.getUserName());
					e.commit();

					result = GetAccessTokenResult.SUCCESS;

				} else {
					android.util.Log.d("LoginActivity",
							"Not registered users.");
					result = GetAccessTokenResult.NOT_REGISTERED;
				}

			} catch (ThetaApiException e) {
				// The failing status is only logged, because on FAILED onPostExecute shows the
				// toast and finishes without forwarding status.
				status = String.valueOf(e.getStatus());
				errorCode = e.getCode();
				android.util.Log.d("LoginActivity",
						"error occurred when get access token.");
				android.util.Log.d("LoginActivity", status + " : " + errorCode,
						e);
				result = GetAccessTokenResult.FAILED;
			}
			return result;
		}

		@Override
		protected void onPostExecute(GetAccessTokenResult result) {

			// Close Progress Dialog
			if (dialog != null && dialog.getDialog() != null) {
				dialog.dismissAllowingStateLoss();
			}

			// Sign-up starts with the token for the matching network and this activity's launch
			// intent, and then this screen finishes without redirecting.
			if (GetAccessTokenResult.NOT_REGISTERED == result) {

				if (LOGIN_WITH_SNS.TWITTER.equals(this.sns)) {
					Intent intent = getIntent();
					SignUpActivity.startView(LoginActivity.this,
							twitterAccessToken, intent);
					redirectPath = "setting/top";
				} else if (LOGIN_WITH_SNS.WEIBO.equals(this.sns)) {
					Intent intent = getIntent();
					SignUpActivity.startView(LoginActivity.this,
							weiboAccessToken, weiboScreenName, intent);
					redirectPath = "setting/top";
				} else {
					Intent intent = getIntent();
					SignUpActivity.startView(LoginActivity.this,
							facebookAccessToken, facebookUserName, intent);
				}
				finish();
			} else if (GetAccessTokenResult.SUCCESS == result) {

				// Order on success: save the API token, apply any SNS share settings, record the
				// network label, then redirect, which either runs now or waits for the
				// activity-start listener.
				saveAccessToken(accessToken);

				if (LOGIN_WITH_SNS.TWITTER.equals(this.sns)) {
					setTwitterShareSetting(twitterAccessToken, twitterScreenName, twitterName);
					saveLoginWithSNS("twitter");
				} else if (LOGIN_WITH_SNS.WEIBO.equals(this.sns)) {
					setWeiboShareSetting(weiboAccessToken, weiboScreenName);
					saveLoginWithSNS("weibo");
				} else {
					saveLoginWithSNS("facebook");
				}

				redirect(status, LOGIN_RESULT_OK, redirectPath, redirectParams);

			} else {
				// Show toast message when NG
				failedToLoginToast.show();
				// Close Login Activity
				finish();
			}
		}
	}

}
