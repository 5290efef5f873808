/*
 * Collects a comment, a privacy choice, hashtag toggles and share targets for one image, then
 * hands them back to the launching activity as a result Intent. startView either launches the
 * screen right away with startActivityForResult or, when the app is not in the foreground, leaves
 * a listener that launches it later. onCreate reads the image and thumbnail paths and the prior
 * screen mode, onResume builds every control from the "RICOH_THETA" preferences, and
 * onCreateOptionsMenu wires the post button that packs all settings into a RESULT_OK Intent.
 * updateCommentCount is the shared length rule that the comment watcher and the hashtag switches
 * all re-run. SettingPrivacyDialog stores the privacy choice and then calls back into the activity
 * to apply it.
 */
package com.jalnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.lib.rexif.ExifReadException;
import com.jalnevo.lib.rexif.ExifReader;
import com.jalnevo.lib.rexif.entity.JpegImageData;
import com.jalnevo.sphere.ScreenMode;
import com.jalnevo.util.ImageUtility;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.NetworkSwitcher;
import com.jalnevo.util.WifiController;
import com.jalnevo.util.WxShareUtil;
import com.jalnevo.view.CircleProgressBar;
import com.jalnevo.view.ThetaDialogFragment;
import com.jalnevo.view.ThumbnailFrameLayout;

import java.io.File;
import java.io.IOException;

public class PostActivity extends ThetaBaseActivity {
	public static final String ACTIVITY_PATH = "post";
	/**
	 * 開いている撮影の（スフェア表示の）画面遷移前のモード.
	 */
	private ScreenMode screenMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is installed before super.onCreate, so its views already exist while the base
		// class's onCreate runs.
		setContentView(R.layout.activity_post);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		imageFileName = intent.getStringExtra(EXTRA_NAME_IMAGE_FILE_NAME);
		// Without an image path there is nothing to post, so the screen closes at once and no
		// result is set here.
		if ( imageFileName == null ){
			Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
			finish();
		} else {
			thumbFileName = intent.getStringExtra(EXTRA_NAME_THUMB_FILE_NAME);
			// The mode may be null when the extra is absent; the cast of null succeeds and null is
			// passed straight back in the result.
			screenMode = (ScreenMode)intent.getSerializableExtra("EXTRA_NAME_OPEN_FROM_ALBUM");
			// バックキーで戻った場合にも画面遷移前のモードを返す
			intent.putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", screenMode);
			// The incoming Intent itself is reused as the cancel result, so it also still carries
			// the image and thumbnail names it arrived with.
			setResult(RESULT_CANCELED, intent);
		}
	}

	@Override
	protected void onResume() {
		// All control setup lives in onResume rather than onCreate, so it re-runs whenever the
		// screen comes back, for example after the Twitter or Weibo screen opened below returns,
		// and the login checks are evaluated again.
		super.onResume();
		// ハッシュタグのOn/Offを画面に設定する
		SharedPreferences preference = getSharedPreferences("RICOH_THETA",MODE_PRIVATE);
		hashTagSwitch = ((Switch)findViewById(R.id.switch_hash_tag));
		boolean hashTagOn = preference.getBoolean(SHARED_PREFERENCE_KEY_HASH_TAG, false);
		hashTagSwitch.setChecked(hashTagOn);
		hashTagView = (TextView) findViewById(R.id.text_hash_tag);
		hashTagView.setVisibility((hashTagOn)?View.VISIBLE:View.GONE);
		// Each toggle is committed to preferences at once, and the count is recomputed because an
		// enabled hashtag uses up comment characters.
		hashTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor e = preference.edit();
				e.putBoolean(SHARED_PREFERENCE_KEY_HASH_TAG, isChecked);
				e.commit();
				hashTagView.setVisibility((isChecked)?View.VISIBLE:View.GONE);
				updateCommentCount();
			}
		});

		// ローカルハッシュタグのOn/Offを画面に設定する
		String localHashTag = getResources().getString(R.string.text_local_hash_tag);
		localHashTagSwitch = ((Switch)findViewById(R.id.switch_local_hash_tag));
		// With no local hashtag text the row is hidden and the switch is forced off and saved off,
		// so neither updateCommentCount nor the post result ever count it.
		if ( localHashTag.isEmpty() ){
			LinearLayout localHashTagLayout = (LinearLayout)findViewById(R.id.layout_local_hash_tag);
			localHashTagLayout.setVisibility(View.GONE);
			localHashTagSwitch.setChecked(false);
			SharedPreferences.Editor e = preference.edit();
			e.putBoolean(SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG, false);
			e.commit();
		} else {
			boolean localHashTagOn = preference.getBoolean(SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG, false);
			localHashTagView = (TextView) findViewById(R.id.text_local_hash_tag);
			localHashTagView.setVisibility((localHashTagOn)?View.VISIBLE:View.GONE);
			localHashTagSwitch.setChecked(localHashTagOn);
			localHashTagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor e = preference.edit();
					e.putBoolean(SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG, isChecked);
					e.commit();
					localHashTagView.setVisibility((isChecked)?View.VISIBLE:View.GONE);
					updateCommentCount();
				}
			});
		}

		// コメント欄のTextWatcherを設定する
		commentEditText = ((EditText)findViewById(R.id.photo_comment));
		// Only afterTextChanged matters: every edit re-runs the remaining-length check.
		commentEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			@Override
			public void afterTextChanged(Editable editable) {
				updateCommentCount();
			}
		});

		// Privacyを設定するView
		View.OnClickListener settingPrivacyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingPrivacyDialog().showAllowingStateLoss(getFragmentManager());
            }
        };

		LinearLayout privacyLayout = ((LinearLayout)findViewById(R.id.setting_privacy));
		privacyLayout.setOnClickListener(settingPrivacyListener);
		TextView title = (TextView)privacyLayout.findViewById(R.id.setting_list_text);
		title.setText(getString(R.string.text_privacy));
		// Privacy starts as public on every resume; a stored "unlisted" choice only takes effect
		// once the privacy dialog is answered.
		privacySetting = PRIVACY_PUBLIC;
		updateSettingPrivacy();

		// WiFi接続状態を表示する
		LinearLayout wifiLayout = (LinearLayout)findViewById(R.id.wifi_status);
		TextView statusName = (TextView)wifiLayout.findViewById(R.id.setting_list_text);
		statusName.setText(R.string.text_wifi_status);
		WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		String ssid = WifiController.getSSID(wifiManager);
		// WifiController.getSSID returns null when there is no usable connection, and the status
		// line then shows the disconnected label.
		if ( ssid == null ){
			ssid = getString(R.string.text_wifi_status_disconnected);
		}
		TextView wifiStatus = (TextView)wifiLayout.findViewById(R.id.setting_list_status);
		wifiStatus.setText(ssid);

		// Facebook投稿は無効にする
		setFacebookPost(false);

		// Twitter連携選択
		LinearLayout twitterLayout = (LinearLayout)findViewById(R.id.twitter);
		View twitterBoder = findViewById(R.id.twitter_boder);
		// In China the Twitter row and its border are hidden, but the switch below is still set up
		// and still read when posting.
		if (LocalizationUtil.isChina()) {
			twitterLayout.setVisibility(View.GONE);
			twitterBoder.setVisibility(View.GONE);
		}
		twitterPostSwitch = ((Switch)findViewById(R.id.switch_twitter));
		boolean hasShareSettings = preference.contains("twitter_post_switch");
		boolean twitterPostSwitchChecked;
		if (hasShareSettings) {
			twitterPostSwitchChecked = preference.getBoolean("twitter_post_switch", false);
		} else if (isLoggedIn() && isThetaAccountCreatedByTwitterAccount()) {
			twitterPostSwitchChecked = true;
		} else {
			twitterPostSwitchChecked = false;
		}
		twitterPostSwitch.setChecked((isTwitterLogin()) && twitterPostSwitchChecked);
		twitterPostSwitch.setClickable(true);
		// 既存のリスナーを両方ともクリア
		twitterPostSwitch.setOnTouchListener(null);
		twitterPostSwitch.setOnCheckedChangeListener(null);
		// 未ログイン時はタッチで一般ネットワークに切り替えてからTwitter画面を開く
		if (!isTwitterLogin()) {
			// Not clickable plus a touch listener that always returns true means the switch can
			// never toggle while logged out; lifting the finger switches to the general network
			// and only then opens the Twitter screen.
			twitterPostSwitch.setClickable(false);
			twitterPostSwitch.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (MotionEvent.ACTION_UP == event.getAction()){
						switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
							@Override
							public void onSuccess() {
								TwitterActivity.startView(PostActivity.this, "post", imageFileName);
							}
						});
					}
					return true;
				}
			});
		} else {
			twitterPostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setTwitterPost(isChecked);
				}
			});
		}

		// Weibo連携選択
		weiboPostSwitch = ((Switch)findViewById(R.id.switch_weibo));
		boolean hasShareSettingsWeibo = preference.contains("weibo_post_switch");
		boolean weiboPostSwitchChecked;
		if (hasShareSettingsWeibo) {
			weiboPostSwitchChecked = preference.getBoolean("weibo_post_switch", false);
		} else if (isLoggedIn() && isThetaAccountCreatedByWeiboAccount()) {
			weiboPostSwitchChecked = true;
		} else {
			weiboPostSwitchChecked = false;
		}
		// Weibo adds one more condition to Twitter's: an expired token also leaves the switch off.
		weiboPostSwitch.setChecked((isWeiboLogin()) && weiboPostSwitchChecked && !isWeiboTokenExpired());
		weiboPostSwitch.setClickable(true);
		// 既存のリスナーを両方ともクリア
		weiboPostSwitch.setOnTouchListener(null);
		weiboPostSwitch.setOnCheckedChangeListener(null);
		// 未ログイン時はタッチで一般ネットワークに切り替えてからWeibo画面を開く
		if (!isWeiboLogin()) {
			weiboPostSwitch.setClickable(false);
			weiboPostSwitch.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (MotionEvent.ACTION_UP == event.getAction()){
						switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
							@Override
							public void onSuccess() {
								WeiboActivity.startView(PostActivity.this, "post", imageFileName);
							}
						});
					}
					return true;
				}
			});
		} else {
			weiboPostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setWeiboPost(isChecked);
				}
			});
		}

		wechatPostSwitch = ((Switch)findViewById(R.id.switch_wechat));
		boolean hasShareSettingsWechat = preference.contains("wechat_post_switch");
		// WeChat has no login or account check; it starts off unless a stored choice exists.
		boolean wechatPostSwitchChecked = false;
		if (hasShareSettingsWechat) {
			wechatPostSwitchChecked = preference.getBoolean("wechat_post_switch", false);
		}
		wechatPostSwitch.setChecked(wechatPostSwitchChecked);
		wechatPostSwitch.setClickable(true);
		// 既存のリスナーを両方ともクリア
		wechatPostSwitch.setOnTouchListener(null);
		wechatPostSwitch.setOnCheckedChangeListener(null);

		// Touches are consumed, and on finger-up the wechatAppIsInvalid dialog is shown, only
		// while WeChat is missing or unsupported; otherwise returning false lets the switch toggle
		// normally and reach setWeChatPost.
		wechatPostSwitch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!WxShareUtil.isWxAppInstalledAndSupported(getApplicationContext())){
					if (MotionEvent.ACTION_UP == event.getAction()){
						wechatAppIsInvalid.show();
					}
					return true;
				}
				return false;
			}
		});
		wechatPostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setWeChatPost(isChecked);
			}
		});

		setThumbnail();
	}

	private void setThumbnail(){
		ImageView image = (ImageView)findViewById(R.id.post_thumb);
		if ( thumbFileName != null ){
			// createFromPath yields null when the file cannot be decoded, which leaves the image
			// view empty.
			Drawable drawble = Drawable.createFromPath(thumbFileName);
			image.setImageDrawable(drawble);
		} else {
			// サムネイルデータが渡されていない場合はファイルから読み込む。
			File file = new File(imageFileName);
			if (file.exists()) {
				ExifReader exif;
				try {
					exif = new ExifReader(file);
				} catch (IOException e) {
					Log.d("PostActivity", "failed to load thumb.", e);
					// A read failure does not close the screen; the thumbnail area is dropped and
					// the comment box takes its space.
					hideThumbnailLayout();
					return;
				} catch (ExifReadException e) {
					Log.d("PostActivity", "failed to load thumb.", e);
					hideThumbnailLayout();
					return;
				}
				JpegImageData thumbnail = exif.getThumbnail();
				if (thumbnail != null) {
					byte[] dataObject = thumbnail.getData();
					Bitmap circleThumb = ImageUtility.createCircleThumb(dataObject);
					Drawable thumb = new BitmapDrawable(getResources(), circleThumb);
					image.setImageDrawable(thumb);

					CircleProgressBar circleAntiAlias = (CircleProgressBar)findViewById(R.id.circle_anti_alias);
					// The anti-alias ring is shown only on this path, where a circular bitmap was
					// cut from the EXIF thumbnail.
					circleAntiAlias.setVisibility(View.VISIBLE);
				} else {
					hideThumbnailLayout();
				}
			} else {
				// A missing image file closes the screen, leaving the RESULT_CANCELED result set
				// in onCreate, which still holds the screen mode.
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.general_error_occurred), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void hideThumbnailLayout() {
		ThumbnailFrameLayout thumbnailLayout = (ThumbnailFrameLayout) findViewById(R.id.circle_thumb_layout);
		thumbnailLayout.setVisibility(View.GONE);
		FrameLayout photoCommentLayout = (FrameLayout) findViewById(R.id.photo_comment_layout);
		Point p = new Point();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(p);
		int windowWidth = p.x;
		// Without a thumbnail the comment area gets a fixed height of a quarter of the screen
		// width, e.g. 270 px on a 1080 px wide display.
		photoCommentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, windowWidth / 4));
		float padding = getResources().getDimension(R.dimen.common_padding);
		photoCommentLayout.setPadding((int) padding, 0, (int) padding, 0);
	}

	/**
	 * 指定の画面を表示する。
	 * アプリがフォアグラウンドであれば画面を表示し、そうでなければ起動時に表示するようonActivityStartListenerを設定する。
	 *
	 * @param activity activity
	 * @param imageFileName 画像ファイル名
	 * @param thumbFileName サムネイルファイル名（nullの場合は画像ファイルからサムネイルを生成する）
	 * @param screenMode 画面遷移前のモード（結果として戻す）
	 */
	public static void startView(final Activity activity, final String imageFileName, final String thumbFileName, final ScreenMode screenMode){
		// When the app is in the background the launch is parked in the shared
		// onActivityStartListener; assigning it replaces any launch that was still pending.
		if (isApplicationForeground(activity)){
			startViewPost(activity, imageFileName, thumbFileName, screenMode);
		} else{
			onActivityStartListener = new OnActivityStartListener(){
				@Override
				public void onStartActivity() {
					startViewPost(activity, imageFileName, thumbFileName, screenMode);
				}
			};
		}
	}
	/**
	 * 投稿画面を起動する。
	 *
	 * @param activity activity
	 * @param imageFileName 画像ファイル名
	 * @param thumbFileName サムネイルファイル名（nullの場合は画像ファイルからサムネイルを生成する）
	 * @param screenMode 画面遷移前のモード（結果として戻す）
	 */
	private static void startViewPost(Activity activity, String imageFileName, String thumbFileName, ScreenMode screenMode) {
		Intent intent = new Intent(activity, PostActivity.class);
		// With CLEAR_TOP plus SINGLE_TOP, an existing PostActivity in the task has the activities
		// above it removed and receives this Intent instead of a second instance being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, imageFileName);
		intent.putExtra(PostActivity.EXTRA_NAME_THUMB_FILE_NAME, thumbFileName);
		intent.putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", screenMode);
		// The caller receives the RESULT_OK or RESULT_CANCELED Intent under REQUEST_CODE_POST.
		activity.startActivityForResult(intent, REQUEST_CODE_POST);
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_post, menu);
		MenuItem item = menu.findItem(R.id.post_button);
		// The post button lives in the menu item's action view, so it exists only after this menu
		// has been inflated.
		btnPost = (Button)item.getActionView().findViewById(R.id.btn_post);
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME, imageFileName);
				intent.putExtra(PostActivity.EXTRA_NAME_THUMB_FILE_NAME, thumbFileName);
				// The note is the raw comment; hashtags are not appended here, only their switch
				// states are sent.
				intent.putExtra(PostActivity.EXTRA_NAME_NOTE, commentEditText.getText().toString());
				intent.putExtra(PostActivity.EXTRA_NAME_PRIVACY, privacySetting);
				intent.putExtra(PostActivity.EXTRA_NAME_POST_TWITTER, twitterPostSwitch.isChecked());
				intent.putExtra(PostActivity.EXTRA_NAME_POST_WEIBO, weiboPostSwitch.isChecked());
				intent.putExtra(PostActivity.EXTRA_NAME_POST_WECHAT, wechatPostSwitch.isChecked());
				intent.putExtra(PostActivity.EXTRA_NAME_HASH_TAG, hashTagSwitch.isChecked());
				intent.putExtra(PostActivity.EXTRA_NAME_LOCAL_HASH_TAG, localHashTagSwitch.isChecked());
				intent.putExtra("EXTRA_NAME_OPEN_FROM_ALBUM", screenMode);
				// RESULT_OK replaces the cancel result set in onCreate.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		// Run once now so the button's enabled state matches whatever text is already in the
		// comment box.
		updateCommentCount();
		return true;
	}

	@Override
	protected void processAfterNetworkSwitching() {
		// After a network switch this opens the Twitter screen, the same target as the touch
		// callback used while logged out of Twitter.
		TwitterActivity.startView(PostActivity.this, "post", imageFileName);
	}

	/**
	 * Remaining length is 256 minus the comment length, minus the separator plus tag length for
	 * each enabled hashtag. With a 200-character comment and a 10-character hashtag on, 256 - 200
	 * - (1 + 10) = 45 is shown.
	 */
	private void updateCommentCount() {
		TextView textCount = (TextView)findViewById(R.id.text_count);
		int inputedLength = commentEditText.length();
		int inputableLength = MAX_LENGTH_COMMENT - inputedLength;
		if ( hashTagSwitch.isChecked() ){
			String hashTag = getString(R.string.text_hash_tag);
			inputableLength -= (NOTE_SEPARATOR.length() + hashTag.length());
		}
		if ( localHashTagSwitch.isChecked() ){
			String localHashTag = getString(R.string.text_local_hash_tag);
			inputableLength -= (NOTE_SEPARATOR.length() + localHashTag.length());
		}
		textCount.setText(String.valueOf(inputableLength));

		// Zero still allows posting; only a negative count turns the number red and disables the
		// post button.
		if ( inputableLength < 0){
			textCount.setTextColor(Color.RED);
			btnPost.setEnabled(false);
		} else {
			textCount.setTextColor(getResources().getColor(R.color.text));
			btnPost.setEnabled(true);
		}
	}

	private void onSettingPrivacyDialogClicked() {
		SharedPreferences preference = getSharedPreferences("RICOH_THETA",MODE_PRIVATE);
		// The dialog has just committed the choice, so it is read back from preferences instead of
		// being passed in; any value other than "unlisted" counts as public.
		String privacyChoice = preference.getString(SHARED_PREFERENCE_KEY_PRIVACY_CHOICE, PRIVACY_PUBLIC);
		if ( PRIVACY_UNLISTED.equals(privacyChoice) ){
			privacySetting = PRIVACY_UNLISTED;
			// Choosing unlisted also unchecks the Twitter switch, firing its listener when it is
			// logged in; choosing public does not re-check it.
			twitterPostSwitch.setChecked(false);
		} else {
			privacySetting = PRIVACY_PUBLIC;
		}
		updateSettingPrivacy();
	}

	private void updateSettingPrivacy() {
		LinearLayout privacyLayout = ((LinearLayout)findViewById(R.id.setting_privacy));
		TextView statusTextView = (TextView)privacyLayout.findViewById(R.id.setting_list_status);
		if ( PRIVACY_UNLISTED.equals(privacySetting) ){
			statusTextView.setText(getString(R.string.text_privacy_unlisted));
		} else {
			statusTextView.setText(getString(R.string.text_privacy_public));
		}
	}

	/**
	 * Counted once for each enabled hashtag in updateCommentCount.
	 */
	public static final String NOTE_SEPARATOR = " ";
	/**
	 * コメント文字数.
	 */
	private static final int MAX_LENGTH_COMMENT = 256;

	// 以下のキーで結果を戻す
	public  static final String EXTRA_NAME_IMAGE_FILE_NAME = "EXTRA_NAME_IMAGE_FILE_NAME";
	/**
	 * The image and thumbnail keys are used both to launch the screen and in its result; the
	 * remaining keys appear only in the RESULT_OK Intent.
	 */
	public  static final String EXTRA_NAME_THUMB_FILE_NAME = "EXTRA_NAME_THUMB_FILE_NAME";
	public  static final String EXTRA_NAME_NOTE = "note";
	public  static final String EXTRA_NAME_PRIVACY = "privacy";
	public  static final String EXTRA_NAME_POST_TWITTER = "willpostTwitter";
	public  static final String EXTRA_NAME_POST_WEIBO = "willpostWeibo";
	public  static final String EXTRA_NAME_POST_WECHAT = "willpostWechat";
	public  static final String EXTRA_NAME_HASH_TAG = "hashTagOn";
	public  static final String EXTRA_NAME_LOCAL_HASH_TAG = "localHashTagOn";

	/**
	 * SharedPreference保存時のキー
	 */
	private static final String SHARED_PREFERENCE_KEY_PRIVACY_CHOICE = "privacy_choice";
	/**
	 * These keys live in the "RICOH_THETA" preference file, read in onResume and written as soon
	 * as a switch changes.
	 */
	private static final String SHARED_PREFERENCE_KEY_HASH_TAG = "hash_tag_switch";
	private static final String SHARED_PREFERENCE_KEY_LOCAL_HASH_TAG = "local_hash_tag_switch";
	/**
	 * The two privacy values are both stored in preferences and sent unchanged as
	 * EXTRA_NAME_PRIVACY.
	 */
	private static final String PRIVACY_UNLISTED = "unlisted";
	private static final String PRIVACY_PUBLIC = "public";

	private String imageFileName;

	private String thumbFileName;
	/**
	 * Holds the privacy value sent with the post, either "public" or "unlisted".
	 */
	private String privacySetting;

	private Switch twitterPostSwitch;
	private Switch weiboPostSwitch;
	private Switch wechatPostSwitch;
	private Switch hashTagSwitch;
	private Switch localHashTagSwitch;
	private TextView hashTagView;
	private TextView localHashTagView;
	private EditText commentEditText;
	/**
	 * Assigned in onCreateOptionsMenu; its enabled state is driven only by updateCommentCount.
	 */
	private Button btnPost;

	/**
	 * Privacy設定をするためのダイアログ。
	 */
	public static class SettingPrivacyDialog extends ThetaDialogFragment {
		/**
		 * The indices must match the order of selectArray in onCreateDialog: public first,
		 * unlisted second.
		 */
		private static final int PRIVACY_PUBLIC_INDEX = 0;
		private static final int PRIVACY_UNLISTED_INDEX = 1;
		/**
		 * PostActivity
		 */
		private PostActivity postActivity;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast means this dialog can only be hosted by PostActivity; any other host throws
			// ClassCastException.
			this.postActivity = (PostActivity)activity;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			SharedPreferences preference = getActivity().getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
			// A single editor is created here and reused by the click listener for every
			// selection.
			SharedPreferences.Editor editor = preference.edit();

			String privacy = preference.getString(SHARED_PREFERENCE_KEY_PRIVACY_CHOICE, PRIVACY_PUBLIC);
			// Any stored value other than "unlisted", including none, preselects public.
			int defaultSettingIndex = (PRIVACY_UNLISTED.equals(privacy))? PRIVACY_UNLISTED_INDEX: PRIVACY_PUBLIC_INDEX;

			// リスト表示するアイテム群
			String[] selectArray = {getString(R.string.text_privacy_public), getString(R.string.text_privacy_unlisted)};
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.text_privacy)
					.setSingleChoiceItems(selectArray, defaultSettingIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case PRIVACY_UNLISTED_INDEX:
								editor.putString(PostActivity.SHARED_PREFERENCE_KEY_PRIVACY_CHOICE, PostActivity.PRIVACY_UNLISTED);
								editor.commit();
								break;
							case PRIVACY_PUBLIC_INDEX:
							// An unexpected index falls through to public, the same as the public
							// row.
							default:
								editor.putString(PostActivity.SHARED_PREFERENCE_KEY_PRIVACY_CHOICE, PostActivity.PRIVACY_PUBLIC);
								editor.commit();
								break;
							}
							// commit writes synchronously, so the activity callback that follows
							// reads the new choice from preferences.
							dismissAllowingStateLoss();
							postActivity.onSettingPrivacyDialogClicked();
						}
					})
					.create();
		}
	}

}
