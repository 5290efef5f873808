/*
 * Shows the account-name screen that finishes sign-up after a Twitter, Facebook or Weibo login. A
 * static startView overload launches it right away when the app is in the foreground, or else
 * stores a callback to launch it later. onCreate checks that the intent carries that service's
 * token, prefills the name and shows a confirm dialog. The menu's complete button starts
 * AsyncSignUpTask, which calls the sign-up API off the main thread and on success hands the token
 * and redirect data to AsyncGetAccessTokenTask.
 */
package com.jalnevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.view.SimpleProgressDialogFragment;
import com.jalnevo.view.ThetaDialogFragment;
import com.jalnevo.weibo4j.http.AccessToken;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class SignUpActivity extends LoginActivity {

	/**
	 * Extra keys written by the startSignUpView helpers and read back by onCreate and the complete
	 * button.
	 */
	private static final String EXTRA_NAME_WEIBO_ACCESS_TOKEN = "weiboAccessToken";
	private static final String EXTRA_NAME_WEIBO_USER_NAME = "weiboUserName";
	private static final String EXTRA_NAME_FACEBOOK_USER_NAME = "facebookUserName";
	private static final String EXTRA_NAME_TWITTER_ACCESS_TOKEN = "twitterAccessToken";
	private static final String EXTRA_NAME_FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
	/**
	 * Assigned only once the options menu is built, so it is null during onCreate.
	 */
	protected ToggleButton btnComplete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// A null or TWITTER value takes the final else branches here and in the complete button,
		// so Twitter is the default path.
		LOGIN_WITH_SNS sns = (LOGIN_WITH_SNS) intent.getSerializableExtra("loginWithSNS");		
		// Without the service's token the screen closes at once; for example, a FACEBOOK intent
		// lacking facebookAccessToken finishes before any layout is set. Twitter also needs the
		// screen name, which onPostExecute later reads.
		if (LOGIN_WITH_SNS.FACEBOOK.equals(sns)) {
			if (null == intent.getExtras().get(EXTRA_NAME_FACEBOOK_ACCESS_TOKEN)) {
				finish();
				return;
			}
		} else if (LOGIN_WITH_SNS.WEIBO.equals(sns)) {
			if (null == intent.getExtras().get(EXTRA_NAME_WEIBO_ACCESS_TOKEN)) {
				finish();
				return;
			}
		} else {
			if (null == intent.getExtras().get(EXTRA_NAME_TWITTER_ACCESS_TOKEN) ||
				null == intent.getExtras().get("INTENT_KEY_SCREEN_NAME")) {
				finish();
				return;
			}
		}
		
		setContentView(R.layout.activity_sign_up);
		final EditText editText = (EditText) findViewById(R.id.account_name);
		String userName;
		if (LOGIN_WITH_SNS.FACEBOOK.equals(sns)) {
			// Facebook
			userName = intent.getStringExtra(EXTRA_NAME_FACEBOOK_USER_NAME);
			
		} else if (LOGIN_WITH_SNS.WEIBO.equals(sns)) {
			// Weibo
			userName = intent.getStringExtra(EXTRA_NAME_WEIBO_USER_NAME);
			
		} else {
			// Twitter
			userName = intent.getStringExtra("INTENT_KEY_NAME");			
		}
		// The name extra may be absent, so the field gets empty text rather than null.
		if (null == userName) {
			userName = "";
		}
		editText.setText(userName);

		// A recreated screen gets its dialog back from the saved state.
		if (savedInstanceState == null) {
			CreateAccountConfirmDialog dialog = CreateAccountConfirmDialog.newInstance();
			dialog.show(getFragmentManager(), null);
		}
		
		// The watcher is added after setText. It touches btnComplete, which is only assigned in
		// onCreateOptionsMenu, and skips it until then (a recreated screen restores its text
		// before the menu is made).
		editText.addTextChangedListener(watchHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_complete_mode, menu);
		// The button sits in the menu item's action view, so it is found through getActionView
		// rather than by id on the activity.
		btnComplete = (ToggleButton)menu.findItem(R.id.menu_complete_btn).getActionView().findViewById(R.id.btn_complete_mode);
		final EditText editText = (EditText) findViewById(R.id.account_name);
		btnComplete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				LOGIN_WITH_SNS sns = (LOGIN_WITH_SNS) intent.getSerializableExtra("loginWithSNS");
				// For Weibo this typed name goes in as the screen-name argument of the Weibo
				// constructor.
				String userName = editText.getText().toString();
				if (LOGIN_WITH_SNS.FACEBOOK.equals(sns)) {
					// Facebook
					String token = intent.getStringExtra(EXTRA_NAME_FACEBOOK_ACCESS_TOKEN);
					new AsyncSignUpTask(token, userName).execute();
					
				} else if (LOGIN_WITH_SNS.WEIBO.equals(sns)) {
					// Weibo
					AccessToken token = (AccessToken) getIntent().getExtras().get(EXTRA_NAME_WEIBO_ACCESS_TOKEN);
					new AsyncSignUpTask(token, userName).execute();
				} else {
					// Twitter
					twitter4j.auth.AccessToken token = (twitter4j.auth.AccessToken) getIntent().getExtras().get(EXTRA_NAME_TWITTER_ACCESS_TOKEN);
					new AsyncSignUpTask(token, userName).execute();
				}
			}});		
		return true;
	}
	
	
	/**
	 * attempt to launch SignUpActivity from external application
	 * 
	 * @param twitterAccessToken
	 * @param data
	 */
	public static void startView(final Activity activity, twitter4j.auth.AccessToken twitterAccessToken, Intent data) {
		// When the app is not in the foreground the launch is stored in the shared static
		// onActivityStartListener. Each call replaces any callback stored before, so only the
		// latest pending launch runs when that listener is invoked.
		if (isApplicationForeground(activity)) {
			startSignUpView(activity, twitterAccessToken, data);
		} else {
			final twitter4j.auth.AccessToken twitterAccessTokenKeep = twitterAccessToken;
			final Intent intentKeep = data;
			onActivityStartListener = new OnActivityStartListener() {
				public void onStartActivity() {
					startSignUpView(activity, twitterAccessTokenKeep, intentKeep);
				}
			};
		}
	}

	/**
	 * attempt to launch SignUpActivity from external application (Facebook)
	 * 
	 * @param token
	 * @param name
	 * @param data
	 */
	public static void startView(final Activity activity, String token, String name, Intent data) {
		// Same foreground check as the Twitter overload, carrying the Facebook token and user
		// name.
		if (isApplicationForeground(activity)) {
			startSignUpView(activity, token, name, data);
		} else {
			final String keepToken = token;
			final String keepName = name;
			final Intent intentKeep = data;
			onActivityStartListener = new OnActivityStartListener() {
				public void onStartActivity() {
					startSignUpView(activity, keepToken, keepName, intentKeep);
				}
			};
		}
	}
	
	/**
	 * attempt to launch SignUpActivity from external application (Weibo)
	 * 
	 * @param token
	 * @param screenName
	 * @param data
	 */
	public static void startView(final Activity activity, AccessToken token, String screenName, Intent data) {
		// Same pattern for Weibo, carrying the access token and screen name.
		if (isApplicationForeground(activity)) {
			startSignUpView(activity, token, screenName, data);
		} else {
			final AccessToken keepToken = token;
			final String keepScreenName = screenName;
			final Intent intentKeep = data;
			onActivityStartListener = new OnActivityStartListener() {
				public void onStartActivity() {
					startSignUpView(activity, keepToken, keepScreenName, intentKeep);
				}
			};
		}
	}
	
	/**
	 * launch SignUpActivity (forcefully)
	 * 
	 * @param activity
	 * @param data holds views parameters
	 */
	private static void startSignUpView(Activity activity, twitter4j.auth.AccessToken twitterAccessToken, Intent data) {
		Intent intent = new Intent(activity, SignUpActivity.class);
		// The caller's extras are copied first, so the token put after them overrides any extra
		// with the same key. loginWithSNS is not set here, so onCreate takes the Twitter path
		// unless data carries another value.
		intent.putExtras(data);
		// SINGLE_TOP with CLEAR_TOP reuses an existing SignUpActivity in the task and clears
		// activities above it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_NAME_TWITTER_ACCESS_TOKEN, twitterAccessToken);
		activity.startActivity(intent);
	}

	/**
	 * launch SignUpActivity (forcefully) (Facebook)
	 * 
	 * @param activity
	 * @param data holds views parameters
	 */
	private static void startSignUpView(Activity activity, String token, String name, Intent data) {
		Intent intent = new Intent(activity, SignUpActivity.class);
		intent.putExtras(data);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// loginWithSNS must arrive in data as FACEBOOK. Otherwise onCreate falls to the Twitter
		// checks and finishes for lack of a Twitter token.
		intent.putExtra(EXTRA_NAME_FACEBOOK_ACCESS_TOKEN, token);
		intent.putExtra(EXTRA_NAME_FACEBOOK_USER_NAME, name);
		activity.startActivity(intent);
	}

	/**
	 * launch SignUpActivity (forcefully) (Weibo)
	 * 
	 * @param activity
	 * @param data holds views parameters
	 */
	private static void startSignUpView(Activity activity, AccessToken token, String screenName, Intent data) {
		Intent intent = new Intent(activity, SignUpActivity.class);
		intent.putExtras(data);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_NAME_WEIBO_ACCESS_TOKEN, token);
		intent.putExtra(EXTRA_NAME_WEIBO_USER_NAME, screenName);
		// Unlike the other two helpers, this one sets the service itself.
		intent.putExtra("loginWithSNS", LOGIN_WITH_SNS.WEIBO);
		activity.startActivity(intent);
	}

	/**
	 * Holds only the fields its constructor's service needs. sns picks the API call in
	 * doInBackground and the follow-up task in onPostExecute. The progress dialog is shown before
	 * the call and dismissed after it.
	 */
	private class AsyncSignUpTask extends AsyncTask<Void, Void, Boolean> {

		private twitter4j.auth.AccessToken twitterAccessToken = null;
		private String facebookAccessToken = null;
		private String accountName = null;
		private AccessToken weiboAccessToken = null;
		private String weiboScreenName = null;
		private LOGIN_WITH_SNS sns = null;
		/**
		 * Stays at 201 on success, so the follow-up task receives the string "201"; a
		 * ThetaApiException replaces it with the error status.
		 */
		private int apiStatus = HttpURLConnection.HTTP_CREATED;
		private SimpleProgressDialogFragment dialog;
		
		public AsyncSignUpTask(twitter4j.auth.AccessToken twitterAccessToken, String accountName) {
			super();
			this.twitterAccessToken = twitterAccessToken;
			this.accountName = accountName;
			this.sns = LOGIN_WITH_SNS.TWITTER;
		}

		public AsyncSignUpTask(String facebookAccessToken, String accountName) {
			super();
			this.facebookAccessToken = facebookAccessToken;
			this.accountName = accountName;
			this.sns = LOGIN_WITH_SNS.FACEBOOK;
		}
		
		public AsyncSignUpTask(AccessToken weiboAccessToken, String weiboScreenName) {
			super();
			this.weiboAccessToken = weiboAccessToken;
			this.weiboScreenName = weiboScreenName;
			this.sns = LOGIN_WITH_SNS.WEIBO;
		}

		@Override
		protected void onPreExecute() {
			dialog = new SimpleProgressDialogFragment();
			dialog.show(getFragmentManager(), "SimpleProgressDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a worker thread. Any ThetaApiException is logged and turned into a false
			// result, which onPostExecute shows as a failure toast.
			try {
				if (LOGIN_WITH_SNS.FACEBOOK.equals(sns)) {
					ThetaApiConnector.signUp(facebookAccessToken, accountName);
				} else if (LOGIN_WITH_SNS.WEIBO.equals(sns)) {
					ThetaApiConnector.signUp(weiboAccessToken, weiboScreenName);
				} else {
					ThetaApiConnector.signUp(twitterAccessToken, accountName);
				}
			} catch (ThetaApiException e) {
				this.apiStatus = e.getStatus();
				Log.e("SignUpActivity", "error occurred when signup.");
				Log.e("SignUpActivity", e.getStatus() + " : " + e.getCode());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismisses only if the dialog is still showing. The state-loss variant avoids an
			// exception if the activity state was already saved.
			if (dialog != null && dialog.getDialog() != null) {
				dialog.dismissAllowingStateLoss();
			}
			if (result) {
				Intent intent = getIntent();

				if (LOGIN_WITH_SNS.FACEBOOK.equals(sns)) {
					// Facebook
					String path = intent.getStringExtra("redirectPath");
					Map<String, String> params = (HashMap<String, String>)intent.getSerializableExtra("redirectParams");
					new AsyncGetAccessTokenTask(String.valueOf(this.apiStatus), path, params, this.accountName, this.facebookAccessToken).execute();
				} else if (LOGIN_WITH_SNS.WEIBO.equals(sns)) {
					// Weibo
					intent.getStringExtra("redirectPath");
					Map<String, String> params = new HashMap<String, String>();
					String state = intent.getStringExtra("INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN");
					// A redirect path starting with getScheme() + "://sphere/view" adds
					// redirectTo=post and the image file name to the params passed on; any other
					// path passes an empty map.
					if (state.startsWith(getScheme() + "://sphere/view")) {
						params.put("redirectTo", "post");
						params.put("SPHERE_IMAGE_FILENAME", intent.getStringExtra("EXTRA_NAME_IMAGE_FILE_NAME"));
					}
					new AsyncGetAccessTokenTask(String.valueOf(this.apiStatus), state, params, this.weiboScreenName, this.weiboAccessToken).execute();
				} else {
					// Twitter
					String screenName = intent.getStringExtra("INTENT_KEY_SCREEN_NAME");
					String name = intent.getStringExtra("INTENT_KEY_NAME");
					String state = intent.getStringExtra("INTENT_KEY_REDIRECT_ACTIVITY_PATH_AFTER_LGOIN");
					Map<String, String> params = new HashMap<String, String>();
					// Same redirect rule as the Weibo branch; here both the screen name and the
					// display name are passed on with the token.
					if (state.startsWith(getScheme() + "://sphere/view")) {
						params.put("redirectTo", "post");
						params.put("SPHERE_IMAGE_FILENAME", intent.getStringExtra("EXTRA_NAME_IMAGE_FILE_NAME"));
					}
					new AsyncGetAccessTokenTask(String.valueOf(this.apiStatus), state, params, screenName, name, this.twitterAccessToken).execute();
				}
			} else {
				Toast.makeText(SignUpActivity.this, R.string.text_failed_to_sign_up, Toast.LENGTH_LONG).show();
			}
		}
	}

	@SuppressLint("ValidFragment")
	public static class CreateAccountConfirmDialog extends ThetaDialogFragment {

		/**
		 * Fragments are recreated through this public no-argument constructor, so it must stay.
		 */
		public CreateAccountConfirmDialog() {
		}

		public static CreateAccountConfirmDialog newInstance() {
			CreateAccountConfirmDialog instance = new CreateAccountConfirmDialog();
			Bundle args = new Bundle();
			instance.setArguments(args);
			return instance;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(R.string.title_create_account_confirm);
			builder.setPositiveButton(R.string.continuation, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The focus request is posted to run after the click handling returns. It is
					// skipped if the fragment is no longer attached to an activity.
					new Handler().post(new Runnable(){
						@Override
						public void run() {
							if (getActivity() != null) {
								getActivity().findViewById(R.id.account_name).requestFocus();
							}
						}});
				}
			});

			AlertDialog dialog = builder.create();
			return dialog;
		}
	}

	/**
	 * Created with the activity instance, before onCreate adds it. It disables the complete button
	 * whenever the name is empty.
	 */
	private TextWatcher watchHandler = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Returns early until onCreateOptionsMenu has assigned the button.
			if (btnComplete == null) {
				return;
			}
			if (s.toString().equals("")) {
				btnComplete.setEnabled(false);
			} else {
				btnComplete.setEnabled(true);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// afterTextChanged sees the new text and runs after beforeTextChanged, so its enabled
			// state is the one that holds.
			if (btnComplete == null) {
				return;
			}
			if (s.toString().equals("")) {
				btnComplete.setEnabled(false);
			} else {
				btnComplete.setEnabled(true);
			}
		}
	};
}
