/*
 * Provides the shared base for the app's screens. It wires the album, camera and setting tabs, and
 * checks the camera link over PTP/IP on every resume; a successful check also sets the camera
 * clock. At most once an hour it fetches a news feed and posts a status-bar notification for new
 * items. Connection checks run through callCameraConnectionTask, CameraConnectionTask and
 * setDateForCamera, then call the drawList hook. Network changes run through switchNetworkTo*, a
 * ShowConfigured*Task, NetworkListDialog and SwitchNetworkTask, then call
 * processAfterNetworkSwitching. Account, SNS, capture and news state live in one SharedPreferences
 * file, SHARED_PREFERENCE_FILE_NAME, and the static fields are shared by every subclass instance.
 */
package com.jalnevo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.api.entity.AccessToken;
import com.jalnevo.entity.Facebook;
import com.jalnevo.entity.FirmVersion;
import com.jalnevo.entity.News;
import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ThetaException;
import com.jalnevo.lib.ptpip.connector.PtpipConnector;
import com.jalnevo.lib.ptpip.entity.DeviceInfo;
import com.jalnevo.service.LittlePlanet;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.NetworkSwitcher;
import com.jalnevo.util.RSSUtil;
import com.jalnevo.util.WifiController;
import com.jalnevo.view.ConnectWifiDialog;
import com.jalnevo.view.SimpleProgressDialogFragment;
import com.jalnevo.view.ThetaDialogFragment;
import com.theta360.lib.ThetaController;
import com.theta360.lib.ThetaIOException;
import com.theta360.lib.http.entity.InfoResponseBody;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses fill in drawList, processAfterNetworkSwitching and resetTabIcon; this class calls
 * them after a connection check, a network switch or a failed camera start. Most of the work is
 * done by inner AsyncTasks, which read and write the outer activity's fields and preferences.
 */
public class ThetaBaseActivity extends Activity {

    /**
     * Intent extra keys and values passed between the screens that extend this class.
     */
    public static final String CALLBACK_RETURN_ACTIVITY = "returnActivity";

    public static final String CALLBACK_IMAGE_FILE_NAME = "CALLBACK_IMAGE_FILE_NAME";

    public static final String EXTRA_NAME_CALLED_FROM = "calledFrom";

    public static final String EXTRA_NAME_CAPTURE_STATUS = "EXTRA_NAME_CAPTURE_STATUS";

    public static final String EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME = "EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME";

    public static final String EXTRA_NAME_PHOTO_DELETED = "EXTRA_NAME_PHOTO_DELETED";

    public static final String EXTRA_NAME_OPEN_FROM_ALBUM = "EXTRA_NAME_OPEN_FROM_ALBUM";

    public static final String EXTRA_NAME_NEED_TO_FIRMUPDATE = "EXTRA_NAME_NEED_TO_FIRMUPDATE";

    public static final int EXTRA_VALUE_OPEN_FROM_APP = 1;

    public static final int EXTRA_VALUE_OPEN_FROM_CAM = 2;

    public static final int EXTRA_VALUE_OPEN_FROM_GAL = 3;

    protected static final String DIALOG_TAG_SIMPLE_PROGRESS = "SimpleProgressDialog";

    protected final static int NOT_CAMERA_CONNECTED = -1;

    protected final static int RESET_GPS_LATENCY = 100;

    protected final static String WW_PACKAGE_NAME = "com.jalnevo";

    protected final static String CN_PACKAGE_NAME = "cn.theta";

    protected final static int REQUEST_CODE_POST = 1;

    protected final static int REQUEST_CODE_SELECT_GALLERY_CONTENT = 2;

    protected final static int REQUEST_CODE_OPEN_GALLERY_CONTENT = 3;

    protected final static int REQUEST_CODE_OPEN_NEWS_LIST = 4;

    protected final static int REQUEST_CODE_SELECT_ALUBM_PHOTO = 5;

    protected final static int REQUEST_CODE_POSTVIEW = 6;

    protected final static int REQUEST_CODE_LOGINSTART = 8;

    public static final String SHARED_PREFERENCE_KEY_IS_UPDATE = "SHARED_PREFERENCE_KEY_IS_UPDATE";

    private static final String SHARED_PREFERENCE_KEY_NEWS_RSS = "SHARED_PREFERENCE_KEY_NEWS_RSS";

    private static final String SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS = "SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS";

    /**
     * Appends Locale.getDefault() to the base key, so each locale keeps its own cached feed. For
     * example, a default locale of en_US gives the key SHARED_PREFERENCE_KEY_NEWS_RSSen_US.
     */
    public static String getsharedPreferenceKeyNewsRss() {
        return SHARED_PREFERENCE_KEY_NEWS_RSS + Locale.getDefault();
    }

    /**
     * Locale-suffixed key for the time of the last news fetch. onResume reads it and CheckNewsTask
     * writes it, so the hourly limit counts separately for each locale.
     */
    public static String getsharedPreferenceKeyDateGetNewsRss() {
        return SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS + Locale.getDefault();
    }

    public static final String SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER = "SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER";

    public static final String SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID = "SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID";

    public static final String SHARED_PREFERENCE_KEY_POSTVIEW = "SHARED_PREFERENCE_KEY_POSTVIEW";

    public static final String SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE = "SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE";

    public static final String SHARED_PREFERENCE_KEY_MOVIE_REPEATING = "SHARED_PREFERENCE_KEY_MOVIE_REPEATING";

    public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL = "SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL";

    public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER = "SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER";

    public static final String SHARED_PREFERENCE_KEY_EXPOSURE = "SHARED_PREFERENCE_KEY_EXPOSURE";

    public static final String SHARED_PREFERENCE_KEY_ISOSPEED = "SHARED_PREFERENCE_KEY_ISOSPEED";

    public static final String SHARED_PREFERENCE_KEY_SHUTTERSPEED = "SHARED_PREFERENCE_KEY_SHUTTERSPEED";

    public static final String SHARED_PREFERENCE_KEY_WHITEBALANCE = "SHARED_PREFERENCE_KEY_WHITEBALANCE";

    public static final String SHARED_PREFERENCE_KEY_GAMMA_CORRECTION = "SHARED_PREFERENCE_KEY_GAMMA_CORRECTION";

    public static final String SHARED_PREFERENCE_KEY_GPS = "SHARED_PREFERENCE_KEY_GPS";

    public static final String SHARED_PREFERENCE_KEY_PRIVACY_USER_DEFAULT = "privacy_choice";

    public static final String SHARED_PREFERENCE_KEY_ACCESS_KEY_ID = "SHARED_PREFERENCE_KEY_ACCESS_KEY_ID";

    public static final String SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY = "SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY";

    public static final String SHARED_PREFERENCE_KEY_EXPIRE_DATE = "SHARED_PREFERENCE_KEY_EXPIRE_DATE";

    public static final String SHARED_PREFERENCE_KEY_ACCOUNT_NAME = "SHARED_PREFERENCE_KEY_ACCOUNT_NAME";

    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS = "loginWithSns";

    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER = "twitter";

    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_FACEBOOK = "facebook";

    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_WEIBO = "weibo";

    /**
     * Set by the check box in AlertInvalidThetaDialog; when true, showAlertInvalidThetaDialogTask
     * cancels itself before any network call.
     */
    public static final String SHARED_PREFERENCE_KEY_DO_NOT_SHOW_INVALID_THETA_DIALOG_AGAIN = "SHARED_PREFERENCE_KEY_DO_NOT_SHOW_INVALID_THETA_DIALOG_AGAIN";

    protected static final boolean SHARED_PREFERENCE_GAMMA_DEFAULT = true;

    protected static final boolean SHARED_PREFERENCE_GPS_DEFAULT = true;

    private static final String MANUFACTURER_SAMSUNG = "samsung";

    private static final String BRAND_SAMSUNG = "samsung";

    protected enum Result {

        SUCCESS,
        FAILED,
        FAILED_PERMISSIONS_INVALID;
    }

    /**
     * Outcome of a single PTP/IP command; toResult builds one from a ThetaException and
     * showFailure picks the toast that matches it.
     */
    protected enum PtpipCommandResult {

        SUCCESS,
        COMMAND_NOT_SENT,
        FAIL_CAMERA_DISCONNECTED,
        FAIL_STORE_FULL,
        FAIL_DEVICE_BUSY;
    }

    private ImageView btnAlbum;

    private ImageView btnPicture;

    private ImageView btnSetting;

    /**
     * Locale-change receiver; registered in onCreate and unregistered in onDestroy, so each
     * instance owns exactly one registration.
     */
    protected BroadcastReceiver receiver;

    WifiManager wifiManager;

    public static final String SHARED_PREFERENCE_FILE_NAME = "RICOH_THETA";

    /**
     * Last dialog built by ShowConfiguredNetworkListTask; it is replaced each time a network list
     * is shown.
     */
    protected NetworkListDialog networkListDialog;

    /**
     * Static, so the last news notification built by any instance is held here for the whole
     * process.
     */
    protected static Notification notification;

    protected static CharSequence activityTitle;

    protected static Toast wechatAppIsInvalid;

    protected static Toast failedToShareSNSToast;

    protected static CountDownLatch countDownLatch;

    /**
     * One-shot hook shared by all subclasses; the next onResume of any subclass runs it and clears
     * it.
     */
    protected static OnActivityStartListener onActivityStartListener;

    public static boolean rejectTransition = false;

    public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    public static final int PERMISSION_REQUEST_SAVE_SPHERE_IMAGE = 2;

    public static final int PERMISSION_REQUEST_START_SPHERE_VIEW = 3;

    /**
     * Request codes for runtime permission requests; only PERMISSION_REQUEST_FINE_LOCATION is sent
     * in this class, by ShowPermissionDialog.
     */
    public static final int PERMISSION_REQUEST_EXTERNAL_APP_SPHERE_VIEW = 4;

    public static final String SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO = "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO";
    /**
     * Becomes true after the first successful connection check; switchNetworkToCamera offers the
     * camera network list only once this is set.
     */
    public static final String SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE
            = "has_been_connected_to_camera_once";

    public static final String SHARED_PREFERENCE_KEY_TWITTER_POST = "twitter_post_switch";
    public static final String SHARED_PREFERENCE_KEY_WEIBO_POST = "weibo_post_switch";
    public static final String SHARED_PREFERENCE_KEY_FACEBOOK_POST = "facebook_post_switch";
    public static final String SHARED_PREFERENCE_KEY_WECHAT_POST = "wechat_post_switch";
    public static final String SHARED_PREFERENCE_KEY_TWITTER_NAME = "twitter_name";
    public static final String SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME = "twitter_screen_name";
    public static final String SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME = "facebook_user_name";
    public static final String SHARED_PREFERENCE_KEY_WEIBO_SCREEN_NAME = "weibo_screen_name";
    public static final String SHARED_PREFERENCE_KEY_WEIBO_RETURN_VALUE = "code=";
    public static final String SHARED_PREFERENCE_KEY_WEIBO_LOGIN_URL = "SHARED_PREFERENCE_KEY_WEIBO_LOGIN_URL";
    public static final String SHARED_PREFERENCE_KEY_WEIBO_TOKEN = "SHARED_PREFERENCE_KEY_WEIBO_TOKEN";
    public static final String SHARED_PREFERENCE_KEY_WEIBO_EXPIRE_IN = "SHARED_PREFERENCE_KEY_WEIBO_EXPIRE_IN";
    public static final String TWITTER_SHARED_PREFERENCE_TOKEN = "TWITTER_SHARED_PREFERENCE_TOKEN";
    public static final String TWITTER_SHARED_PREFERENCE_SECRET = "TWITTER_SHARED_PREFERENCE_SECRET";
    /**
     * Created once for each activity instance; onActivityResult forwards every result to it so the
     * Facebook SDK can finish its login flows.
     */
    public final CallbackManager facebookCallbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the toasts before any task can show them; the locale receiver below rebuilds them
        // so their text follows a language change.
        makeToast();
        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Hides the home icon when the theme supplies an action bar; some layouts have none, so
        // the null check is needed.
        ActionBar acitonBar = getActionBar();
        if (acitonBar != null) {
            acitonBar.setDisplayShowHomeEnabled(false);
        }

        // Each tab is looked up and wired only when the current layout contains it, so screens
        // without a tab bar still run through this method.
        btnAlbum = (ImageView) findViewById(R.id.imageView_album);
        if (btnAlbum != null) {
            btnAlbum.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlbumActivity.startView(ThetaBaseActivity.this);
                }
            });
        }

        btnPicture = (ImageView) findViewById(R.id.imageView_camera);
        if (btnPicture != null) {
            btnPicture.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                   // Both tasks go through AsyncTask.execute, which runs tasks one at a time on
                   // the serial executor, so the model check finishes before the camera start
                   // begins its background work.
                   new showAlertInvalidThetaDialogTask().execute();
                    new StartCameraTask().execute();
                }
            });
        }

        btnSetting = (ImageView) findViewById(R.id.imageView_setting);
        if (btnSetting != null) {
            btnSetting.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	SettingTopActivity.startView(ThetaBaseActivity.this);
                }
            });
        }

        // Listens for the system locale-change broadcast; on receipt, makeToast rebuilds the
        // toasts with strings in the new language.
        IntentFilter filter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                makeToast();
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; skipping it would leave the receiver
        // registered after the activity is gone.
        unregisterReceiver(receiver);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Facebook callback manager as well, so login results reach the
        // SDK no matter which subclass started the login.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the toasts from the application context, so they stay valid after the activity is
     * gone. failedToShareSNSToast is static and is built only once per process, so a locale change
     * does not rebuild it; the other toasts are rebuilt on every call.
     */
    @SuppressLint("ShowToast")
    protected void makeToast() {
        failedToConnectToast = Toast.makeText(getApplicationContext(),
                getString(R.string.text_failed_to_connect), Toast.LENGTH_LONG);
        deviceBusyToast = Toast.makeText(getApplicationContext(),
                R.string.text_common_fail_by_device_busy, Toast.LENGTH_LONG);
        checkPermission = Toast.makeText(getApplicationContext(),
                R.string.check_permissions, Toast.LENGTH_LONG);
        if (failedToShareSNSToast == null) {
        	failedToShareSNSToast = Toast.makeText(getApplicationContext(),
                    R.string.text_failed_to_share_sns, Toast.LENGTH_LONG);
        }
        wechatAppIsInvalid = Toast.makeText(getApplicationContext(),
                R.string.wechat_app_is_invalid, Toast.LENGTH_LONG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the screen start to EasyTracker analytics; onStop reports the matching stop.
        EasyTracker.getInstance(this).activityStart(this);

        // Runs and clears the shared one-shot listener, so it fires on only the first resume that
        // follows its assignment, whichever subclass that is.
        if (onActivityStartListener != null) {
            onActivityStartListener.onStartActivity();
            onActivityStartListener = null;
        }

        // Passing false runs the check silently: no progress dialog and no toast on failure,
        // though drawList still runs.
        callCameraConnectionTask(false);

        // NewsActivity itself is skipped; every other screen checks the feed when the last fetch
        // is over an hour old.
        if (!(this instanceof NewsActivity)) {
            long now = System.currentTimeMillis();
            SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE);
            long lastCheckTime = preferences.getLong(getsharedPreferenceKeyDateGetNewsRss(), 0);
            // 60 * 60 * 1000 = 3,600,000 ms. A stored time of 0 (never fetched) always passes this
            // test. The task uses THREAD_POOL_EXECUTOR so the fetch does not wait behind camera
            // tasks on the serial executor.
            if (now - lastCheckTime > 60 * 60 * 1000) {
                new CheckNewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Requires all three tab views to have been found in onCreate, since each is dereferenced
     * without a check.
     */
    protected void changeTabsButtonEnable(boolean flag) {
        btnAlbum.setEnabled(flag);
        btnPicture.setEnabled(flag);
        btnSetting.setEnabled(flag);
    }

    /**
     * Background connection check that also sets the camera clock. When started manually it shows
     * a progress dialog and a failure toast; started from onResume it shows neither.
     */
    private class CameraConnectionTask extends AsyncTask<Void, Void, Boolean> {

        private boolean manuallyChecked;

        public CameraConnectionTask(boolean manuallyChecked) {
            this.manuallyChecked = manuallyChecked;
        }

        SimpleProgressDialogFragment simpleProgressDialog;

        @Override
        protected void onPreExecute() {
            if (manuallyChecked) {
                simpleProgressDialog = new SimpleProgressDialogFragment();
                simpleProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");
            }
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            // A successful clock write counts as connected. Otherwise the answer comes from
            // checkCameraIsConnected, so a busy camera that refused the clock write can still
            // count as connected when a PTP/IP session is open.
            return setDateForCamera() ? true : checkCameraIsConnected();
        }

        @Override
        protected void onPostExecute(Boolean connectedToCamera) {
            // Records that a camera has answered at least once; switchNetworkToCamera needs this
            // flag before it offers camera networks.
            if (connectedToCamera) {
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME
                        , MODE_PRIVATE);
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putBoolean(SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, true);
                e.commit();
            }

            // Dismisses the progress dialog only when it was created and is still attached;
            // dismissAllowingStateLoss avoids a failure if the activity has already saved its
            // state.
            if (manuallyChecked && (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null))
                simpleProgressDialog.dismissAllowingStateLoss();
            drawList();
            if (manuallyChecked && !connectedToCamera)
                failedToConnectToast.show();
        }
    }

    /**
     * Returns false at once when the device is not on the camera's Wi-Fi. A device-busy status
     * also returns false without a retry. Any other failure closes an open PTP/IP session and
     * tries setDate one more time: for example, an IOException from a stale socket leads to close
     * and a second attempt, and that attempt's result is returned.
     */
    private boolean setDateForCamera() {
        if (WifiController.isConnectedToReceptor(this)) {
            try {
                setDate();
                return true;
            } catch (IOException e) {
                Log.e("CameraConnectionTask", "PtpipInitiator constractor error", e);
            } catch (ThetaException e) {
                Log.e("CameraConnectionTask", "PtpipInitiator constractor error", e);
                // A busy camera is not retried, since closing and reopening the session would not
                // free it.
                if (PtpipConnector.RESPONSE_DEVICE_BUSY == e.getStatus()) {
                    return false;
                }
            } catch (ThetaApplicationException e) {
                Log.e("CameraConnectionTask", "PtpipInitiator constractor error", e);
            }

            // Close a possibly stale PTP/IP connection, then retry once.
            try {
                if (PtpipConnector.isConnected()) {
                    PtpipInitiator.close();
                }
            } catch (ThetaException e) {
                Log.e("CameraConnectionTask", "failed to close PtpipInitiator", e);
            } finally {
                // The retry sits in finally so it runs whether or not close threw; a failure here
                // falls through to return false.
                try {
                    setDate();
                    return true;
                } catch (IOException e) {
                    Log.e("CameraConnectionTask", "[finally] PtpipInitiator constractor error", e);
                } catch (ThetaException e) {
                    Log.e("CameraConnectionTask", "[finally] PtpipInitiator constractor error", e);
                } catch (ThetaApplicationException e) {
                    Log.e("CameraConnectionTask", "[finally] PtpipInitiator constractor error", e);
                }
            }
        }
        return false;
    }

    /**
     * Both tests must pass: the device is on the camera network, and the PTP/IP connector reports
     * an open connection.
     */
    protected boolean checkCameraIsConnected() {
        return (WifiController.isConnectedToReceptor(this) && PtpipConnector.isConnected());
    }

    /**
     * Entry point for all connection checks; onResume calls it with false, and subclasses can call
     * it with true for a check the user asked for.
     */
    @TargetApi(21)
    protected void callCameraConnectionTask(boolean manuallyChecked) {

        // With Wi-Fi off no task starts; the screen is redrawn at once, and a manual check shows
        // the failure toast.
        if (!wifiManager.isWifiEnabled()) {
            drawList();
            if (manuallyChecked) {
                failedToConnectToast.show();
            }
            return;
        }

        // From API 21, except on devices matched by isGalaxyDevice, the camera socket factory is
        // bound to the first network that reports Wi-Fi transport. PTP/IP traffic then uses that
        // network rather than the system default route. If no network reports Wi-Fi, no task
        // starts and the screen is drawn at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isGalaxyDevice()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Loops over every network the system knows, not only the active one; the first one
            // with Wi-Fi transport wins.
            final Network[] allNetwork = connectivityManager.getAllNetworks();
            for (Network network : allNetwork) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                ThetaApplication.getInstance().setSocketFactory(network.getSocketFactory());
                    new CameraConnectionTask(manuallyChecked).execute();
                    return;
                }
            }
            drawList();
        } else {
            new CameraConnectionTask(manuallyChecked).execute();
        }
    }

    /**
     * Matches, ignoring case, when the brand or the manufacturer contains the BRAND_SAMSUNG or
     * MANUFACTURER_SAMSUNG value. Locale.ENGLISH keeps toLowerCase independent of the device
     * language, whose own case rules could change letters such as I.
     */
    private boolean isGalaxyDevice() {
        if ((Build.BRAND != null && Build.BRAND.toLowerCase(Locale.ENGLISH).contains(BRAND_SAMSUNG))
                || (Build.MANUFACTURER != null
                && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(MANUFACTURER_SAMSUNG))
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a PTP/IP session through the socket factory held by ThetaApplication, which
     * callCameraConnectionTask may have bound to the Wi-Fi network. canSetCaptureSettings opens
     * another session of its own. Any failure propagates to setDateForCamera, which decides
     * whether to retry.
     */
    private void setDate() throws IOException, ThetaException, ThetaApplicationException {
        PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                getString(R.string.theta_ip_address));
        // Firmware that cannot set capture settings always gets the time. Otherwise the cases are:
        // mode 1 sets the time; mode 0 with status 0 sets it; mode 0 with a nonzero status skips
        // it.
        boolean canSetCaptureSettings = canSetCaptureSettings();
        if (!canSetCaptureSettings) {
            ptp.setTime(new Date());
        } else {
            short cm = ptp.getStillCaptureMode();
            short cs = ptp.getCaptureStatus();
            // Leave the clock alone while capturing in mode 0.
            if (cm != 0 || cs == 0) {
                ptp.setTime(new Date());
            }
        }
    }

    /**
     * Hook that subclasses override to redraw after a connection check, a network switch or a
     * cancelled dialog; it is empty here.
     */
    protected void drawList() {
    }

    /**
     * Hook run after SwitchNetworkTask ends with success, or after the mobile-network choice
     * whatever its outcome; it is empty here.
     */
    protected void processAfterNetworkSwitching() {
    }

    /**
     * Offers the list of camera networks only after a camera has connected at least once; before
     * that it redraws and shows the failure toast, with no list.
     */
    protected void switchNetworkToCamera(int dialogTitleId) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME
                , MODE_PRIVATE);
        boolean hasBeenConnectedToCameraOnce = sharedPreferences
                .getBoolean(SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, false);
        if (hasBeenConnectedToCameraOnce) {
            new ShowConfiguredCameraListTask(dialogTitleId).execute();
        } else {
            drawList();
            failedToConnectToast.show();
        }
    }

    /**
     * Starts the task that turns Wi-Fi on, waits, and then lists the saved non-camera networks.
     */
    protected void switchNetworkToGeneralNetwork(int dialogTitleId) {
            new ShowConfiguredGeneralNetworkListTask(dialogTitleId).execute();
    }

    /**
     * Supplies camera networks to the shared list flow.
     */
    public class ShowConfiguredCameraListTask extends ShowConfiguredNetworkListTask {
        ShowConfiguredCameraListTask(int dialogTitleId) {
            super(dialogTitleId);
        }

        @Override
        List<String> getConfiguredNetworkList() {
            return WifiController.getConfiguredCameraList(wifiManager);
        }
    }

    /**
     * Supplies saved general networks to the shared list flow; WifiController also receives the
     * activity as a context.
     */
    public class ShowConfiguredGeneralNetworkListTask extends ShowConfiguredNetworkListTask {
        ShowConfiguredGeneralNetworkListTask(int dialogTitleId) {
            super(dialogTitleId);
        }

        @Override
        List<String> getConfiguredNetworkList() {
            return WifiController.getConfiguredGeneralNetworkList(wifiManager, ThetaBaseActivity.this);
        }
    }

    /**
     * Shows progress, turns Wi-Fi on if needed, waits in the background for
     * WifiController.waitCommunication, then shows NetworkListDialog with the list from the
     * subclass. The wait's result is not used; the list is built either way.
     */
    abstract class ShowConfiguredNetworkListTask extends AsyncTask<Void, Void, Boolean> {

        int dialogTitleId;
        SimpleProgressDialogFragment simpleProgressDialog;

        private ShowConfiguredNetworkListTask(int dialogTitleId) {
            this.dialogTitleId = dialogTitleId;
        }

        @Override
        protected void onPreExecute() {
            simpleProgressDialog = new SimpleProgressDialogFragment();
            // showAllowingStateLoss lets the dialog appear even when the activity has already
            // saved its state.
            simpleProgressDialog.showAllowingStateLoss(getFragmentManager());
            // Saved networks can be listed only with Wi-Fi on, so it is switched on before the
            // background wait starts.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return WifiController.waitCommunication(cm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Looks up the WifiManager again before the subclass reads the saved networks, which
            // happens on the main thread.
            wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            List<String> configuredNetworkList = getConfiguredNetworkList();
            // An empty list ends the flow with a redraw and the failure toast, with no dialog.
            if (configuredNetworkList.size() == 0) {
                simpleProgressDialog.dismissAllowingStateLoss();
                drawList();
                failedToConnectToast.show();
            } else {
                //noinspection ToArrayCallWithZeroLengthArrayArgument
                networkListDialog = NetworkListDialog.newInstance(dialogTitleId, configuredNetworkList.toArray(new String[configuredNetworkList.size()]));
                // The progress dialog is dismissed only if still attached, after the list dialog
                // is built and before it is shown.
                if (simpleProgressDialog != null && simpleProgressDialog.getDialog() != null) {
                    simpleProgressDialog.dismissAllowingStateLoss();
                }
                networkListDialog.showAllowingStateLoss(getFragmentManager());
            }
        }

        abstract List<String> getConfiguredNetworkList();
    }

    /**
     * Lists network names for the user to pick from. The title and the names travel in the
     * fragment arguments so the dialog can be rebuilt after the activity is recreated; the
     * activity is expected to extend ThetaBaseActivity.
     */
    public static class NetworkListDialog extends ThetaDialogFragment {
        private static final String TITLE_ID = "TITLE_ID";
        private static final String NETWORK_LIST = "NETWORK_LIST";

        public static NetworkListDialog newInstance(int titleId, String[] configuredNetworkList) {
            NetworkListDialog frag = new NetworkListDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE_ID, titleId);
            args.putStringArray(NETWORK_LIST, configuredNetworkList);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final int titleId = getArguments().getInt(TITLE_ID);
            final String[] configuredNetworkList = getArguments().getStringArray(NETWORK_LIST);
            // Casts the host activity so the click handler can start the host's inner tasks and
            // call drawList.
            final ThetaBaseActivity thetaBaseActivity = (ThetaBaseActivity) getActivity();
            // Each row uses listlayout_network_dialog; the click handler casts the row view to
            // TextView, so that layout's root must be a TextView.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(thetaBaseActivity, R.layout.listlayout_network_dialog,
                    configuredNetworkList);
            ListView listView = new ListView(thetaBaseActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(titleId);
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> items, View view, int item, long id) {
                    // Before switching, an open PTP/IP session is closed on a background task, and
                    // the UI thread pauses 100 ms to give the close a head start before the switch
                    // task is queued.
                    if (PtpipConnector.isConnected()) {
                        thetaBaseActivity.new PtpCloseTask().execute();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException exception) {
                            Log.d("ThetaBaseActivity", "InterruptedException : PTP.close()  wait err",
                                    exception);
                        }
                    }
                    // The row's text becomes the SSID for SwitchNetworkTask; a row that shows the
                    // text_mobile_network string selects mobile data instead.
                    thetaBaseActivity.new SwitchNetworkTask(titleId).execute(
                            new String[]{((TextView) view).getText().toString()});
                    dismissAllowingStateLoss();
                }
            });

            builder.setView(listView);

            final AlertDialog dialog = builder.create();

            return dialog;
        }
        /**
         * Cancelling the list still triggers a redraw, so the screen shows the current connection
         * state.
         */
        @Override
        public void onCancel(DialogInterface dialog) {

            ThetaBaseActivity thetaBaseActivity = (ThetaBaseActivity) getActivity();
            thetaBaseActivity.drawList();
        }
    }

    /**
     * Closes the PTP/IP connector off the main thread; a ThetaException from close is ignored.
     */
    protected class PtpCloseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void ... params) {
            try {
                PtpipConnector.close();
            } catch (ThetaException e) {
            }
            return null;
        }
    }

    /**
     * Switches to the chosen network in the background behind a progress dialog. On failure it
     * shows a retry toast and reopens the matching network list; the task's dialogTitleId keeps
     * the original list title.
     */
    protected class SwitchNetworkTask extends AsyncTask<String, Void, Boolean> {

        int dialogTitleId;
        SimpleProgressDialogFragment simpleProgress;
        String selectedSSID;

        private SwitchNetworkTask(int dialogTitleId) {
            this.dialogTitleId = dialogTitleId;
        }

        @Override
        protected void onPreExecute() {
            simpleProgress = new SimpleProgressDialogFragment();
            simpleProgress.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected Boolean doInBackground(String ... params) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            selectedSSID = params[0];
            Boolean success = false;
            if (selectedSSID != null) {
                // Picking the localized mobile-network entry switches to the carrier network; any
                // other name is treated as a Wi-Fi SSID.
                if (selectedSSID.equals(getString(R.string.text_mobile_network))) {
                    success = WifiController.switchToCarrierNetwork(wifiManager, cm);
                } else {
                    success = WifiController.switchToWifiNetwork(wifiManager, selectedSSID, cm);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (simpleProgress != null && simpleProgress.getDialog() != null) {
                simpleProgress.dismissAllowingStateLoss();
            }

            // The mobile-network choice counts as complete even when the switch reports failure,
            // so the user is never sent back to the list after choosing mobile data.
            if (true == result) {
                switchNetworkComplete();
            } else if (getString(R.string.text_mobile_network).equals(selectedSSID)) {
                switchNetworkComplete();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.text_retry_choose_network), Toast.LENGTH_LONG).show();
                // SSIDs starting with "THETA" reopen the camera list; any other SSID reopens the
                // general-network list. The camera list again needs the connected-once flag.
                if (selectedSSID.startsWith("THETA")) {
                    switchNetworkToCamera(dialogTitleId);
                } else if (!selectedSSID.startsWith("THETA")) {
                    switchNetworkToGeneralNetwork(dialogTitleId);
                }
            }
        }

        /**
         * Redraws first, then runs the subclass hook for after the switch.
         */
        private void switchNetworkComplete() {
            drawList();
            processAfterNetworkSwitching();
        }
    }

    /**
     * Fetches the news list, counts the items whose ids are not in the cached feed, and posts one
     * notification when at least one is new.
     */
    private class CheckNewsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void ... params) {
            // The cached list comes from the locale-specific RSS key; it is null when nothing is
            // stored or parsing fails, and then every fetched item counts as new.
            List<News> previousNewsList = getPreviousNewsList();
            SharedPreferences preferences = ThetaApplication.getInstance().getSharedPreferences(
                    SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            long now = System.currentTimeMillis();
            // Stores the fetch time before the network call, so screens that resume during the
            // fetch see a fresh time and do not start a second fetch.
            editor.putLong(getsharedPreferenceKeyDateGetNewsRss(), now);
            editor.commit();
            List<News> newsList;
            try {
                newsList = ThetaApiConnector.news(ThetaBaseActivity.this);
            } catch (ThetaApiException e) {
                // On failure the time is moved back 50 minutes, so the hourly test in onResume
                // passes again after about 10 minutes. For example, a failure at 12:00 stores
                // 11:10, and a resume at 12:11 is 61 minutes past that, so it fetches again.
                now = now - 50 * 60 * 1000;
                editor.putLong(getsharedPreferenceKeyDateGetNewsRss(), now);
                editor.commit();
                return null;
            }
            // Starts from the fetched count and subtracts one for each item whose id matches a
            // cached one. For example, 5 fetched with 3 already cached leaves 2; the inner break
            // keeps one item from being subtracted twice.
            int recentNewsNumber = newsList.size();
            if (previousNewsList != null) {
                for (News newsEntity : newsList) {
                    for (News previousNews : previousNewsList) {
                        if (previousNews.getId().equals(newsEntity.getId())) {
                            recentNewsNumber--;
                            break;
                        }
                    }
                }
            }
            if (recentNewsNumber > 0) {
                notificateUpdateNewsList(recentNewsNumber);
            }
            return null;
        }

        /**
         * Builds a status-bar notification that opens NewsActivity, showing the count in its text,
         * and posts it under a new id each time.
         */
        @TargetApi(21)
        private void notificateUpdateNewsList(int number) {
            // SINGLE_TOP with CLEAR_TOP reuses a NewsActivity already on the task stack, clearing
            // the screens above it, rather than stacking a second copy.
            Intent intent = new Intent(ThetaBaseActivity.this, NewsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_UPDATE_CURRENT refreshes an existing pending intent with the same request code
            // in place, so only one news pending intent exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(ThetaBaseActivity.this,
                    REQUEST_CODE_OPEN_NEWS_LIST, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.icon_status_bar);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(getString(R.string.status_bar_title));
            builder.setContentTitle(getString(R.string.status_bar_content_title));
            builder.setContentText(getString(R.string.status_bar_content_text, number));
            builder.setContentIntent(pendingIntent);
            // setColor exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(getResources().getColor(R.color.notification_icon_bg));
            }

            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Notification.Builder.build exists only from API 16; older releases use the
                // deprecated getNotification.
                notification = builder.build(); //JELLY_BEAN
            } else {
                notification = builder.getNotification();
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            SharedPreferences preferences = ThetaBaseActivity.this.getSharedPreferences(
                    SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // The stored counter goes up by one before each post, so every notification gets its
            // own id and none replaces an earlier one. For example, a stored 3 posts id 4 and then
            // stores 4.
            int notificationNumber = preferences.getInt(SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER, 0);
            notificationNumber++;
            notificationManager.notify(notificationNumber, notification);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER, notificationNumber);
            editor.commit();
        }
    }



    /**
     * Reads the camera's capture mode and opens RecordActivity for mode 0 or CameraActivity for
     * any other mode. It returns null when the camera is not connected or any PTP/IP call fails,
     * and then the tab icons are reset and a toast is shown.
     */
    protected class StartCameraTask extends AsyncTask<Void, Void, Short> {

        private SimpleProgressDialogFragment dialog;

        private boolean canSetCaptureSettings;

        private short captureStatus;

        /**
         * These fields shadow the outer tab fields and are looked up again on the main thread
         * before the background work.
         */
        private ImageView btnAlbum;

        private ImageView btnSetting;

        @Override
        protected void onPreExecute() {
            // Puts the album and setting tabs back to their normal images while the camera screen
            // is being opened.
            btnAlbum = (ImageView) findViewById(R.id.imageView_album);
            btnSetting = (ImageView) findViewById(R.id.imageView_setting);

            if (btnAlbum != null) {
                btnAlbum.setImageResource(R.drawable.tab_album_normal);
            }
            if (btnSetting != null) {
                btnSetting.setImageResource(R.drawable.tab_setting_normal);
            }

            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected Short doInBackground(Void ... param) {
            Short result = null;
            // When not connected, result stays null and onPostExecute shows the failure toast.
            if (checkCameraIsConnected()) {

                try {
                    canSetCaptureSettings = canSetCaptureSettings();
                } catch (IOException e) {
                    Log.e("StartCameraTask", "failed to check firm version", e);
                    return result;

                } catch (ThetaException e) {
                    Log.e("StartCameraTask", "failed to check firm version", e);
                    return result;
                  
                } catch (ThetaApplicationException e) {
                    Log.e("StartCameraTask", "failed to check firm version", e);
                    return result;
                }

                // The session is opened after canSetCaptureSettings, which opens one of its own.
                // An IOException or ThetaException here also leaves result null.
                try {
                    PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getString(R.string.theta_ip_address));
                    // Firmware that cannot set capture settings is treated as mode 1, so
                    // CameraActivity opens without reading anything more from the camera.
                    short captureMode = 1;
                    if (canSetCaptureSettings) {
                        captureMode = camera.getStillCaptureMode();
                        // For modes other than 0, captureStatus is read and passed on to
                        // CameraActivity; in mode 0 it keeps its default value.
                        if (captureMode != 0) {
                            captureStatus = camera.getCaptureStatus();
                            // With status 1 the camera's time-lapse count and interval are saved
                            // to preferences.
                            if (captureStatus == 1) {
                                int timeLapseNumber = camera.getTimeLapseNumber();
                                int timeLapseInterval = camera.getTimeLapseInterval();

                                SharedPreferences sharedPreferences = getSharedPreferences(
                                        SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.putInt(SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, timeLapseNumber);
                                edit.putInt(SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, timeLapseInterval);
                                edit.commit();
                            }
                        }
                    }
                    result = captureMode;
                } catch (IOException e) {
                    Log.e("StartCameraTask", "failed to start camera", e);
                } catch (ThetaException e) {
                    Log.e("StartCameraTask", "failed to start camera", e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Short captureMode) {
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            // A null mode means the background work failed or found no camera.
            if (captureMode != null) {
                // Capture mode 0 opens the recording screen.
                if (captureMode.shortValue() == 0) {
                    RecordActivity.startView(ThetaBaseActivity.this);
                    // Finishing the other kind of screen keeps a CameraActivity and a
                    // RecordActivity from piling up on the back stack when the mode changes.
                    if (ThetaBaseActivity.this instanceof CameraActivity) {
                        finish();
                    }
                } else {
                    CameraActivity.startView(ThetaBaseActivity.this, canSetCaptureSettings, captureStatus);
                    if (ThetaBaseActivity.this instanceof RecordActivity) {
                        finish();
                    }
                }
            } else {
                // resetTabIcon is an empty hook here; subclasses restore their tab images after a
                // failed start.
                resetTabIcon();
                failedToConnectToast.show();
            }
        }
    }

    protected void resetTabIcon() {
    }

    /**
     * These toasts are created in makeToast, which onCreate calls first, so they are ready before
     * any task can show them.
     */
    protected Toast failedToConnectToast;

    protected Toast deviceBusyToast;

    protected Toast checkPermission;

    /**
     * When true, dispatchKeyEvent and dispatchTouchEvent swallow input; volume keys still work.
     */
    protected boolean untouchable = false;

    /**
     * Shows the toast of a failed PTP/IP command: busy for FAIL_DEVICE_BUSY, else failed to
     * connect.
     */
    protected void showFailure(PtpipCommandResult result) {
        if (result == PtpipCommandResult.FAIL_DEVICE_BUSY) {
            deviceBusyToast.show();
        } else {
            failedToConnectToast.show();
        }
    }

    /**
     * 8217 (0x2019, Device Busy) is a busy camera; any other status a lost connection.
     */
    protected static PtpipCommandResult toResult(ThetaException e) {
        return PtpipConnector.RESPONSE_DEVICE_BUSY == e.getStatus() ? PtpipCommandResult.FAIL_DEVICE_BUSY
                : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
    }

    /**
     * Closes the PTP/IP session and logs a ThetaException at debug level without rethrowing, so
     * callers go on either way.
     */
    protected void closeIllegalPtpConnection() {
        try {
            PtpipInitiator.close();
        } catch (ThetaException e) {
            Log.d("closeIllegalPtpConnection", "PtpipInitiator.close() throwed", e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result;
        // Returning true marks the event as handled, so it reaches no view. The three volume keys
        // are let through.
        if (untouchable
                && KeyEvent.KEYCODE_VOLUME_DOWN != event.getKeyCode()
                && KeyEvent.KEYCODE_VOLUME_UP != event.getKeyCode()
                && KeyEvent.KEYCODE_VOLUME_MUTE != event.getKeyCode()) {
            result = true;
            Log.d("ThumbListBaseActivity", "dispatchKeyEvent is ignored.");
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * While untouchable is true every touch is swallowed, with no exceptions.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        boolean result;
        if (untouchable) {
            result = true;
            Log.d("ThumbListBaseActivity", "dispatchTouchEvent is ignored.");
        } else {
            result = super.dispatchTouchEvent(event);
        }
        return result;

    }

    protected String getScheme() {
        return getString(R.string.app_scheme);
    }

    /**
     * Builds the account token from preferences. It is null unless the key id, the secret and a
     * nonzero expiry are all stored. A missing account name becomes "".
     */
    public AccessToken getAccessToken() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        String accessKeyId = sharedPreferences.getString(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID,
                null);
        String secredAccessKey = sharedPreferences.getString(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY,
                null);
        long expireDate = sharedPreferences.getLong(SHARED_PREFERENCE_KEY_EXPIRE_DATE, 0);
        String accountName = sharedPreferences.getString(SHARED_PREFERENCE_KEY_ACCOUNT_NAME, null);
        if (accountName == null) {
            accountName = "";
        }

        AccessToken token = null;
        if (accessKeyId != null && secredAccessKey != null && expireDate != 0) {
            token = new AccessToken();
                token.setAccessKeyId(accessKeyId);
                token.setSecretAccessKey(secredAccessKey);
                token.setExpiresDate(expireDate);
            Map<String, String> user = new HashMap<>();
            user.put("name", accountName);
            token.setUser(user);
            // An expired token is wiped from preferences before null is returned, so this getter
            // can also log the user out.
            if (token.isExpired()) {
                saveAccessToken(null);
                token = null;
            }
        }

        return token;
    }

    /**
     * A null token removes the account keys along with the SNS login provider and the twitter
     * screen name and post switch. A non-null token writes only the four account values and leaves
     * the SNS keys as they are.
     */
    public void saveAccessToken(AccessToken accessToken) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (accessToken == null) {
            editor.remove(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID);
            editor.remove(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY);
            editor.remove(SHARED_PREFERENCE_KEY_EXPIRE_DATE);
            editor.remove(SHARED_PREFERENCE_KEY_ACCOUNT_NAME);
            editor.remove(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS);
            editor.remove(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME);
            editor.remove(SHARED_PREFERENCE_KEY_TWITTER_POST);
            editor.commit();
        } else {
            editor.putString(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID, accessToken.getAccessKeyId());
            editor.putString(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY,
                    accessToken.getSecretAccessKey());
            editor.putLong(SHARED_PREFERENCE_KEY_EXPIRE_DATE, accessToken.getExpiresDate());
            editor.putString(SHARED_PREFERENCE_KEY_ACCOUNT_NAME, accessToken.getUserName());

            editor.commit();
        }
    }

    /**
     * Returns a twitter4j token only when both the token and its secret are stored.
     */
    public twitter4j.auth.AccessToken getTwitterShareSetting() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(TWITTER_SHARED_PREFERENCE_TOKEN, null);
        String secret = sharedPreferences.getString(TWITTER_SHARED_PREFERENCE_SECRET, null);

        if (token != null && secret != null) {
            return new twitter4j.auth.AccessToken(token, secret);
        }
        return null;
    }

    public String getTwitterScreenName() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME, null);
    }

    public String getFacebookUserName() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME, null);
    }

    /**
     * Returns the stored weibo token, or null when none is stored; isWeiboLogin relies on that
     * null.
     */
    public String getWeiboShareSetting() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String weiboToken = sharedPreferences.getString(SHARED_PREFERENCE_KEY_WEIBO_TOKEN, null);
        if (weiboToken == null) {
            weiboToken = null;
        }
        return weiboToken;
    }

    public String getWeiboScreenName() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SHARED_PREFERENCE_KEY_WEIBO_SCREEN_NAME, null);
    }

    /**
     * Tells which SNS provider, if any, was used to create the account, by comparing it with the
     * provider saved by saveLoginWithSNS.
     */
    protected boolean isThetaAccountCreatedByTwitterAccount() {
        return loginWithSNSEquals(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER);
    }

    protected boolean isThetaAccountCreatedByFacebookAccount() {
        return loginWithSNSEquals(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_FACEBOOK);
    }

    protected boolean isThetaAccountCreatedByWeiboAccount() {
        return loginWithSNSEquals(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_WEIBO);
    }

    /**
     * Facebook login state comes from the Facebook helper, not from these preferences.
     */
    protected boolean isShareSettingsOfFacebookLogedin() {
        return Facebook.isFacebookLogin(this);
    }

    /**
     * A null token clears all four twitter values; in SharedPreferences, putString with a null
     * value acts as remove.
     */
    public void setTwitterShareSetting(twitter4j.auth.AccessToken token, String screenName, String name) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (token == null) {
            editor.putString(TWITTER_SHARED_PREFERENCE_TOKEN, null);
            editor.putString(TWITTER_SHARED_PREFERENCE_SECRET, null);
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME, null);
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_NAME, null);
        } else {
            editor.putString(TWITTER_SHARED_PREFERENCE_TOKEN, token.getToken());
            editor.putString(TWITTER_SHARED_PREFERENCE_SECRET, token.getTokenSecret());
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME, screenName);
            editor.putString(SHARED_PREFERENCE_KEY_TWITTER_NAME, name);
        }
        editor.commit();
    }

    /**
     * The expiry is saved as a decimal string; isWeiboTokenExpired parses it back as epoch
     * milliseconds.
     */
    public void setWeiboShareSetting(com.jalnevo.weibo4j.http.AccessToken token, String screenname) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (token == null) {
            editor.putString(SHARED_PREFERENCE_KEY_WEIBO_TOKEN, null);
            editor.putString(SHARED_PREFERENCE_KEY_WEIBO_SCREEN_NAME, null);
            editor.putString(SHARED_PREFERENCE_KEY_WEIBO_EXPIRE_IN, null);
        } else {
            editor.putString(SHARED_PREFERENCE_KEY_WEIBO_TOKEN, token.getAccessToken());
            editor.putString(SHARED_PREFERENCE_KEY_WEIBO_SCREEN_NAME, screenname);
            editor.putString(SHARED_PREFERENCE_KEY_WEIBO_EXPIRE_IN, Long.toString(token.getExpiresTime()));
        }
        editor.commit();
    }

    public void saveLoginWithSNS(String snsProvider) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS, snsProvider);
        editor.commit();
    }

    /**
     * Calls equals on the argument, so a null argument throws, while a missing stored value simply
     * gives false.
     */
    public boolean loginWithSNSEquals(String provider) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String prd = sharedPreferences.getString(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS, null);
        if (provider.equals(prd)) {
            return true;
        }
        return false;
    }

    /**
     * When the account was created through twitter, clearing twitter logs out the whole account
     * through saveAccessToken(null). Otherwise only the twitter token, secret and screen name are
     * removed.
     */
    public void clearTwitterShareSetting() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (isThetaAccountCreatedByTwitterAccount()) {
            saveAccessToken(null);
        } else {
            editor.remove(TWITTER_SHARED_PREFERENCE_TOKEN);
            editor.remove(TWITTER_SHARED_PREFERENCE_SECRET);
            editor.remove(SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME);
            editor.commit();
        }
    }

    /**
     * Removes only the stored name and post switch; Facebook's own login state is separate.
     */
    public void clearFacebookShareSetting() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME);
        editor.remove(SHARED_PREFERENCE_KEY_FACEBOOK_POST);
        editor.commit();
    }

    public void clearWeiboShareSetting() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SHARED_PREFERENCE_KEY_WEIBO_SCREEN_NAME);
        editor.remove(SHARED_PREFERENCE_KEY_WEIBO_TOKEN);
        editor.commit();
    }

    public void clearPrivacySetting() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(SHARED_PREFERENCE_KEY_PRIVACY_USER_DEFAULT);
        editor.commit();
    }

    /**
     * Logged in means a stored, unexpired account token; an expired one is also cleared as a side
     * effect of getAccessToken.
     */
    public boolean isLoggedIn() {
        return isAccessTokenEnabled();
    }

    public boolean isAccessTokenEnabled() {
        AccessToken token = getAccessToken();
        if (token != null) {
            if ((token.getAccessKeyId() != null) && (token.getSecretAccessKey() != null) && !token.isExpired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Twitter and weibo login status here depends only on whether a token is stored, not on its
     * expiry.
     */
    public boolean isTwitterLogin() {
        if (getTwitterShareSetting() != null) {
            return true;
        }
        return false;
    }

    public boolean isWeiboLogin() {
        if (getWeiboShareSetting() != null) {
            return true;
        }
        return false;
    }

    /**
     * Formats and then parses both times with "yyyy-MM-dd HH:mm:ss", which drops milliseconds, so
     * they are compared to the second. The result is true only when now is strictly later. For
     * example, expiry 10:00:00.900 and now 10:00:00.500 both become 10:00:00, so the token counts
     * as unexpired.
     */
    public boolean isWeiboTokenExpired() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        String expire_in = sharedPreferences.getString(SHARED_PREFERENCE_KEY_WEIBO_EXPIRE_IN, null);
        SimpleDateFormat sdf;
        Date date = new Date();
        Date date2 = new Date();
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(sdf.format(new Date()));
            date2 = sdf.parse(sdf.format(new Date(Long.parseLong(expire_in))));
            if (date.getTime() > date2.getTime()) {
                return true;
            }
        } catch (java.text.ParseException e) {
            Log.e(ThetaBaseActivity.class.getSimpleName(), e.getMessage(), e);
        }
        return false;
    }

    /**
     * The four setters below store the post switches read by the sharing screens, one boolean key
     * each.
     */
    public void setTwitterPost(boolean istwitterPost) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHARED_PREFERENCE_KEY_TWITTER_POST, istwitterPost);
        edit.commit();
    }

    public void setFacebookPost(boolean isPost) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHARED_PREFERENCE_KEY_FACEBOOK_POST, isPost);
        edit.commit();
    }

    public void setWeiboPost(boolean isweiboPost) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHARED_PREFERENCE_KEY_WEIBO_POST, isweiboPost);
        edit.commit();
    }

    public void setWeChatPost(boolean isWeChatPost) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHARED_PREFERENCE_KEY_WECHAT_POST, isWeChatPost);
        edit.commit();
    }

    /**
     * Reports whether any running process whose name starts with this app's package is in the
     * foreground. The package name depends on LocalizationUtil.isChina().
     */
    protected static boolean isApplicationForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();
        String packageName;

        if (LocalizationUtil.isChina()) {
            packageName = CN_PACKAGE_NAME;
        } else {
            packageName = WW_PACKAGE_NAME;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
            // startsWith also matches sub-processes named package:suffix; only
            // IMPORTANCE_FOREGROUND counts.
            if (processInfo.processName.startsWith(packageName)) {

                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses the locale's cached feed. Parse and IO errors are swallowed and give null, which
     * CheckNewsTask treats as an empty cache.
     */
    protected List<News> getPreviousNewsList() {
        List<News> list = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        String previousRss = preferences.getString(getsharedPreferenceKeyNewsRss(), null);

        try {
            list = RSSUtil.parseRssNews(this, previousRss);
        } catch (XmlPullParserException | IOException | ParseException e) {
        }
        return list;
    }

    /**
     * Matches by substring on each running service's class name, so a full class name such as
     * LittlePlanet's matches exactly its own entry.
     */
    protected boolean isServiceRunning(String serviceName) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        int serviceNum = services.size();

        for (int i = 0; i < serviceNum; i++) {
            if (-1 < services.get(i).service.getClassName().indexOf(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Stops the service when it is running, then always starts it, so a running instance is
     * replaced by a fresh start.
     */
    protected void reStartLittlePlanetService() {
        boolean isRunning = isServiceRunning(LittlePlanet.class.getName());
        if (isRunning) {
            Log.i("LittlePlanet", "LittlePlanet Service Stop.");
            stopService(new Intent(getBaseContext(), LittlePlanet.class));
        }
        startService(new Intent(getBaseContext(), LittlePlanet.class));
    }

    /**
     * Opens a PTP/IP session, reads the model and device version from DeviceInfo, and asks
     * FirmVersion whether that pair can set capture settings. IO and protocol errors go to the
     * caller.
     */
    protected boolean canSetCaptureSettings() throws IOException, ThetaException, ThetaApplicationException {
        PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                getString(R.string.theta_ip_address));
        DeviceInfo deviceInfo = ptp.getDeviceInfo();
        String model = deviceInfo.getModel();
        String firmVersion = deviceInfo.getDeviceVersion();
        return new FirmVersion(model, firmVersion).canSetCaptureSettings();
    }

    /**
     * Returns NOT_CAMERA_CONNECTED (-1) when there is no camera link or any call fails, and 1 when
     * the firmware cannot set capture settings. Otherwise it returns the camera's own mode.
     */
    public short getStillCaptureMode() {
        short captureMode = NOT_CAMERA_CONNECTED;
        try {
            if (checkCameraIsConnected()) {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                boolean canSetCaptureSettings = canSetCaptureSettings();
                captureMode = canSetCaptureSettings ? ptp.getStillCaptureMode() : (short) 1;
            }
        } catch (IOException e) {
            Log.e("ThetaBaseActivity", "failed to get still capture mode", e);
        } catch (ThetaException e) {
            Log.e("ThetaBaseActivity", "failed to get still capture mode", e);
        } catch (ThetaApplicationException e) {
            Log.e("ThetaBaseActivity", "failed to get still capture mode", e);
        }
        return captureMode;
    }

    /**
     * Runtime permissions exist only from API 23; on 22 and below every permission is granted at
     * install, so this reports PERMISSION_GRANTED.
     */
    @Override
    @TargetApi(23)
    public int checkSelfPermission(String permission) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return super.checkSelfPermission(permission);
        } else {
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * A non-cancelable explanation dialog; its OK button requests fine location with
     * PERMISSION_REQUEST_FINE_LOCATION.
     */
    public static class ShowPermissionDialog extends ThetaDialogFragment {

        public static ShowPermissionDialog newInstance() {

            ShowPermissionDialog dialog = new ShowPermissionDialog();
            Bundle args = new Bundle();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.demand_permission);
            builder.setPositiveButton(R.string.btn_label_ok, null);

            // The dialog is shown before its button is fetched because AlertDialog creates its
            // buttons only when shown. The new listener requests the permission and then dismisses
            // the dialog itself.
            final AlertDialog dialog = builder.show();
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    dialog.dismiss();
                }
            });

            // Without cancel, back or outside taps cannot close it, so the user has to reach the
            // permission request through OK.
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Joins the protocol, host, path resource and the utm parameter string with no separators, so
     * each resource must carry its own slashes and query marks.
     */
    protected String createUriWithParamUtm(int pathId) {
        StringBuilder sb = new StringBuilder();
        return sb.append(getString(R.string.server_protocol))
                .append(getString(R.string.server_webhost))
                .append(getString(pathId))
                .append(getString(R.string.param_utm_source_and_medium_android)).toString();
    }

    /**
     * Uses title id 0 and the internet-unavailable message for the Wi-Fi dialog.
     */
    protected void switchNetworkToGeneralNetworkIfConnectedOsc(final NetworkSwitcher.Listener listener) {
       switchNetworkToGeneralNetworkIfConnectedOsc(0, R.string.text_internet_unavailable, listener);
    }

    /**
     * Calls back at once when the device is not on the camera network. On the camera network with
     * mobile data available, it binds the process to mobile data and succeeds. Otherwise it asks
     * the user to change Wi-Fi and reports success, failure or cancel through the listener.
     */
    protected void switchNetworkToGeneralNetworkIfConnectedOsc(final int titleId, final int messageId,
                                                               final NetworkSwitcher.Listener listener) {
        if (!WifiController.isConnectedToReceptor(this)) {
            listener.onSuccess();
        } else {
           ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && WifiController.isConnectedToReceptor(this) && NetworkSwitcher.hasMobileData(manager)) {
                NetworkSwitcher.bindProcessToMobileData(manager);
                listener.onSuccess();
            } else {
                // The Handler is created on the calling thread, so the dialog callbacks post
                // drawList and the listener back onto that thread.
                final Handler handler = new Handler();
                ConnectWifiDialog connectWifiDialog = new ConnectWifiDialog(titleId, messageId, new ConnectWifiDialog.CallbackResult() {
                    @Override
                    public void onWifiSettingResult() {
                        // Leaving the camera network after the Wi-Fi settings counts as success;
                        // still being on it shows a toast and reports failure.
                        if (!WifiController.isConnectedToReceptor(getApplicationContext())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    drawList();
                                    listener.onSuccess();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ThetaBaseActivity.this, getString(R.string.text_internet_unavailable), Toast.LENGTH_LONG).show();
                                    drawList();
                                    listener.onFailure();
                                }
                            });
                        }
                    }

                    // Cancelling the dialog redraws and forwards onCancel to the listener.
                    @Override
                    public void onCancel() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                drawList();
                                listener.onCancel();
                            }
                        });
                    }
                });
                connectWifiDialog.showAllowingStateLoss(getFragmentManager());
            }
        }
    }

    /**
     * Shows a warning with a do-not-show-again check box; each tick writes the preference at once,
     * so the choice holds even if the dialog is closed some other way.
     */
    public static class AlertInvalidThetaDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater l = getActivity()
                    .getLayoutInflater();
            View dialogView = l.inflate(R.layout.alert_invalid_theta_dialog_layout, null);

            CheckBox doNotShowAgainCheckBox = (CheckBox)dialogView
                    .findViewById(R.id.check_box_do_not_show_invalid_theta_dialog_again);
            doNotShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                            SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit();
                    editor.putBoolean(SHARED_PREFERENCE_KEY_DO_NOT_SHOW_INVALID_THETA_DIALOG_AGAIN, isChecked);
                    editor.commit();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            builder.setMessage(R.string.alert_invalid_theta_dialog_message);
            // A null listener on the close button only dismisses the dialog.
            builder.setPositiveButton(R.string.close, null);

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Asks the camera for its manufacturer and model; the dialog appears only when both are
     * present and contain MANUFACTURER_RICOH and MODEL_THETA, compared with case.
     */
    public class showAlertInvalidThetaDialogTask extends AsyncTask<Void, Void, Boolean> {

        static final String MANUFACTURER_RICOH = "RICOH";
        static final String MODEL_THETA = "THETA";

        @Override
        protected void onPreExecute() {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            // Cancelling here stops the task before its background work, and onPostExecute is not
            // called for a cancelled task, so the dialog never appears.
            if (sharedPreferences.getBoolean(SHARED_PREFERENCE_KEY_DO_NOT_SHOW_INVALID_THETA_DIALOG_AGAIN, false))
                cancel(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String manufacturer = null;
            String model = null;
            boolean result = false;
            InfoResponseBody body = null;
            try {
                ThetaController theta = ThetaController.getInstance(getApplicationContext());
                body = theta.getInfo();
            } catch (com.theta360.lib.ThetaException | ThetaIOException e) {
                return result;
            }

            if (body != null) {
                manufacturer = body.getManufacturer();
                model = body.getModel();
            }
            if (manufacturer != null && model != null) {
                if (manufacturer.indexOf(MANUFACTURER_RICOH) != -1
                        && model.indexOf(MODEL_THETA) != -1) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                AlertInvalidThetaDialog dialog = new AlertInvalidThetaDialog();
                dialog.showAllowingStateLoss(getFragmentManager());
            }
        }
    }

    /**
     * Closes the PTP/IP session, then reopens one after RESET_GPS_LATENCY (100 ms) on a Timer
     * thread. The new initiator is not stored, and a failed close skips the reopen, since
     * scheduling comes after close inside the same try.
     */
    protected class ResetGpsPropertyTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                PtpipInitiator.close();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                                    getResources().getString(R.string.theta_ip_address));
                        } catch (Resources.NotFoundException e) {
                            Log.d("ResetGpsPropertyTask", "failed to open", e);
                        } catch (IOException e) {
                            Log.d("ResetGpsPropertyTask", "failed to open", e);
                        } catch (ThetaException e) {
                            Log.d("ResetGpsPropertyTask", e.getStatus() + "," + e.getMessage(), e);
                        }
                    }
                }, RESET_GPS_LATENCY);
            } catch (ThetaException e) {
                Log.d("ResetGpsPropertyTask", "failed to close. " + e.getStatus() + "," + e.getMessage(), e);
            }
            return null;
        }
    }
}
