/*
 * Builds the settings screen that lists app, account, sharing and camera options, and reads or
 * writes camera settings over PTP/IP. drawList decides whether the camera is reachable: if it is,
 * GetSleepTask and GetVolumeTask fetch the sleep delay and shutter volume off the main thread and
 * each calls drawView when done; if not, drawView runs at once and hides the camera-only rows. The
 * static fields currentSleepSecond and currentShutterVolume hold the last values read or written,
 * and the dialogs read them to preselect a choice. A choice made in a dialog starts a Set task
 * that writes to the camera and, on success, updates both that field and the row text. A
 * pull-to-refresh either connects straight away or records a pending action and asks for a network
 * switch, which processAfterNetworkSwitching later runs and clears.
 */
package com.jalnevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.jalnevo.camera.settingvalue.AppShutterVolume;
import com.jalnevo.entity.Facebook;
import com.jalnevo.entity.FirmVersion;
import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.eventlistener.OnOverScrollRefreshListener;
import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ThetaException;
import com.jalnevo.lib.ptpip.connector.PtpipConnector;
import com.jalnevo.lib.ptpip.entity.DeviceInfo;
import com.jalnevo.util.NetworkSwitcher;
import com.jalnevo.util.WifiController;
import com.jalnevo.view.OverScrollableScrollView;
import com.jalnevo.view.SimpleProgressDialogFragment;
import com.jalnevo.view.ThetaDialogFragment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Settings list screen, opened through startView and named by ACTIVITY_PATH as the return target
 * of the login and sharing flows.
 */
public class SettingTopActivity extends SettingTabBaseActivity {
    /**
     * Used alone as the return path for the Twitter and Weibo screens, and as getScheme() + "://"
     * + ACTIVITY_PATH, e.g. "<scheme>://setting/top", for the login screen.
     */
    public static final String ACTIVITY_PATH = "setting/top";
    /**
     * Sleep delays in seconds as the camera takes them; 0 turns sleep off and is shown with the
     * "off" label.
     */
    private static final int NO_SLEEP = 0;
    /**
     * 180 s is shown as 3 minutes, since the labels come from TimeUnit.SECONDS.toMinutes.
     */
    private static final int SLEEP_SHORT = 180;
    private static final int SLEEP_MEDIUM = 300;
    private static final int SLEEP_LONG = 420;
    /**
     * Minutes added to the sleep delay, in minutes, to get the auto power off delay in
     * calcAutoPoweroff; e.g. a 300 s sleep gives 5 + 5 = 10.
     */
    private static final int AUTO_POWER_OFF_DELAY = 5;
    /**
     * Static, so the last known camera values outlive this activity instance; both stay 0 until a
     * read or write succeeds.
     */
    private static int currentShutterVolume;
    private static int currentSleepSecond;
    /**
     * Created in makeToast and shown when the camera firmware cannot change the Wi-Fi password.
     */
    private Toast needToFirmUpdateToChangeWifiPasswordToast;

    /**
     * Pending action to run once the network switch finishes; onRefresh sets it and
     * processAfterNetworkSwitching resets it to null after it runs.
     */
    private ProcessAfterNetworkSwitching processAfterNetworkSwitching;

    /**
     * Actions that can be deferred until the device has switched networks.
     */
    private enum ProcessAfterNetworkSwitching {
        TO_PTP_SESSION, TO_LOGIN, TO_TWITTER_LOGIN, TO_FACEBOOK_LOGIN, TO_WEIBO_LOGIN,
        TO_NEWS, TO_MANUAL, TO_PRIVACY_POLICY
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting_top);
        super.onCreate(savedInstanceState);
        // Either starts the camera reads or draws the rows at once, depending on whether the
        // camera is connected.
        drawList();

        OverScrollableScrollView overScrollableScrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        // Pull-to-refresh on the scroll view retries the camera connection.
        overScrollableScrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs alongside the connection attempt below rather than before it.
                new showAlertInvalidThetaDialogTask().execute();
                // When the phone is not on the camera's network, the session is deferred: the
                // action is stored first so that processAfterNetworkSwitching can start it once
                // the user has switched.
                if (!WifiController.isConnectedToReceptor(SettingTopActivity.this)) {
                    processAfterNetworkSwitching = ProcessAfterNetworkSwitching.TO_PTP_SESSION;
                    switchNetworkToCamera(R.string.text_choose_network_to_theta);
                } else {
                    // Already on the camera network, so the connection task starts at once; the
                    // deferred path passes false instead.
                    callCameraConnectionTask(true);
                }
            }
        });
    }

    @Override
    protected void drawList() {
        // Asked again on each call, so a redraw after a lost connection hides the camera rows.
        boolean cameraIsConnected = checkCameraIsConnected();
        if (cameraIsConnected) {
            // Each task calls drawView in onPostExecute, so the list is drawn again after each
            // value arrives; if a read fails, the old value is kept and a toast is shown.
            new SettingTopActivity.GetSleepTask().execute();
            new SettingTopActivity.GetVolumeTask().execute();
        } else {
            drawView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION && permissions.length > 0 && grantResults.length > 0) {
            // Only the first entry is checked because the only request made here asks for the
            // single fine-location permission. A grant means the user was trying to switch GPS on,
            // since the request is only sent when turning it on; a denial leaves the stored
            // setting as it was.
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setGpsStatus(true);
            }
        }
        // Passed on so the base class can handle its own request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds every row from the current state (preferences, login state, cached camera values),
     * so it can be called again after any change. Rows that need the camera are hidden when it is
     * offline.
     */
    protected void drawView() {
        View.OnClickListener newsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The news screen opens only from the helper's onSuccess callback; if the helper
                // never calls it, nothing opens.
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        NewsActivity.startView(SettingTopActivity.this);
                    }
                });
            }
        };

        makeSettingRow(R.id.setting_row_news, getString(R.string.title_news), null, newsOnClickListener, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        String wifiStatus = WifiController.getSSID(wifiManager);
        // A null SSID means no Wi-Fi connection, so the "disconnected" label is shown instead.
        if (wifiStatus == null) {
            wifiStatus = getString(R.string.text_wifi_status_disconnected);
        }
        makeSettingRow(R.id.setting_row_wifi, getString(R.string.text_wifi_status), wifiStatus, null, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        String loginLogoutTitle;
        View.OnClickListener loginLogoutOnClickListener;

        // A logged-in user gets a logout row that asks for confirmation first. Otherwise the row
        // starts the login flow with this screen's URI as the place to return to.
        if (isLoggedIn()) {
            loginLogoutTitle = getString(R.string.title_logout);
            loginLogoutOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogoutDialog confirmDialog = LogoutDialog.newInstance(SettingTopActivity.this);
                    confirmDialog.show(getFragmentManager(), null);
                }
            };
        } else {
            loginLogoutTitle = getString(R.string.title_login);
            loginLogoutOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                        @Override
                        public void onSuccess() {
                            LoginStartActivity.startView(SettingTopActivity.this, getScheme() + "://" + ACTIVITY_PATH, null, null);
                        }
                    });

                }
            };
        }

        SharedPreferences sharedPreferences = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);
        // The stored account name is shown as the row's status and is null when none was saved.
        String accoutName = sharedPreferences.getString("SHARED_PREFERENCE_KEY_ACCOUNT_NAME", null);
        makeSettingRow(R.id.setting_row_login_logout, loginLogoutTitle, accoutName, loginLogoutOnClickListener, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        // Read once here and reused by the four camera-only rows below.
        boolean cameraIsConnected = checkCameraIsConnected();
        String connectionStatus;
        if (cameraIsConnected) {
            connectionStatus = getString(R.string.text_connection_status_online);
        } else {
            connectionStatus = getString(R.string.text_connection_status_offline);
        }
        makeSettingRow(R.id.setting_row_connection_status, getString(R.string.text_connection_status),
                connectionStatus, null, null, SettingRowStatus.CHECKBOX_INVISIBLE);

        LinearLayout changeWifiPasswordLayout = (LinearLayout) findViewById(R.id.setting_row_change_wifi_password);
        if (cameraIsConnected) {
            changeWifiPasswordLayout.setVisibility(LinearLayout.VISIBLE);
            View.OnClickListener changeWifiPasswordOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The connection is checked again at click time because it may have dropped
                    // since the row was drawn; if it has, drawList redraws and hides this row.
                    if (checkCameraIsConnected()) {
                        // The firmware check needs a network round trip, so it runs in a task, not
                        // in the click handler.
                        new SettingTopActivity.StartChangeWifiPasswordTask().execute();
                    } else {
                        failedToConnectToast.show();
                        drawList();
                    }
                }
            };
            makeSettingRow(R.id.setting_row_change_wifi_password, getString(R.string.title_change_wifi_password), null,
                    changeWifiPasswordOnClickListener, null, SettingRowStatus.CHECKBOX_INVISIBLE);
        } else {
            changeWifiPasswordLayout.setVisibility(LinearLayout.GONE);
        }

        sharedPreferences = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);
        String transferWay;
        // The same key that TransferSettingDialog writes: true is shown as "move", and false or a
        // missing key as "copy".
        if (sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false)) {
            transferWay = getString(R.string.text_move);
        } else {
            transferWay = getString(R.string.text_copy);
        }

        View.OnClickListener settingTransferOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferSettingDialog dialog = new TransferSettingDialog();
                dialog.showAllowingStateLoss(getFragmentManager());
            }
        };
        makeSettingRow(R.id.setting_row_transfer_way, getString(R.string.text_transfer_setting), transferWay, settingTransferOnClickListener, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        sharedPreferences.edit();
        boolean recordLocation = true;
        SettingRowStatus checkBoxStatus;
        // A missing key reads as true, so recording location starts out on.
        if (sharedPreferences.getBoolean("SHARED_PREFERENCE_KEY_GPS", recordLocation)) {
            checkBoxStatus = SettingRowStatus.CHECKBOX_VISIBLE_CHECKED;
        } else {
            checkBoxStatus = SettingRowStatus.CHECKBOX_VISIBLE_UNCHECKED;
        }

        View.OnClickListener gpsOnClickListener = new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v.findViewById(R.id.setting_list_switch);
                boolean changedStatus;
                // changedStatus is the state the user wants, the opposite of what the box shows
                // now; e.g. a checked box gives false.
                if (!cb.isChecked()) {
                    changedStatus = true;
                } else {
                    changedStatus = false;
                }

                // Turning GPS off never needs the permission and is applied at once. Turning it on
                // without the permission sends a request instead, and onRequestPermissionsResult
                // applies it if granted.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    setGpsStatus(changedStatus);
                } else {
                    if (changedStatus) {
                        String[] permissionList = new String[1];
                        permissionList[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                        requestPermissions(permissionList, PERMISSION_REQUEST_FINE_LOCATION);
                    } else {
                        setGpsStatus(changedStatus);
                    }
                }
            }
        };

        makeSettingRow(R.id.setting_row_gps, getString(R.string.text_gps), null, gpsOnClickListener, null, checkBoxStatus);

        LinearLayout layoutSleepRow = (LinearLayout) findViewById(R.id.setting_row_sleep);
        if (cameraIsConnected) {
            layoutSleepRow.setVisibility(View.VISIBLE);
            // toMinutes truncates, so 420 s gives 7 and the row reads "7" plus the minute label;
            // 90 s would give 1.
            int sleepValueByMinute = (int) TimeUnit.SECONDS.toMinutes(currentSleepSecond);
            String sleepStatus;
            if (sleepValueByMinute == 0) {
                sleepStatus = getString(R.string.text_choice_off);
            } else {
                sleepStatus = Integer.toString(sleepValueByMinute) + getString(R.string.text_sleep_minute);
            }
            View.OnClickListener sleepOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current value is passed so the dialog can preselect it; it stays the
                    // value read at drawing time only until a SetSleepTask succeeds, which updates
                    // the static field.
                    SleepDialog sleepDialog = SleepDialog.newInstance(R.string.title_sleep, currentSleepSecond, SettingTopActivity.this);
                    sleepDialog.showAllowingStateLoss(getFragmentManager());
                }
            };
            makeSettingRow(R.id.setting_row_sleep, getString(R.string.title_sleep), sleepStatus, sleepOnClickListener, null,
                    SettingRowStatus.CHECKBOX_INVISIBLE);
        } else {
            layoutSleepRow.setVisibility(View.GONE);
        }

        LinearLayout layoutVolumeRow = (LinearLayout) findViewById(R.id.setting_row_volume);
        if (cameraIsConnected) {
            layoutVolumeRow.setVisibility(View.VISIBLE);
            // The label comes from the enum entry that matches the cached value.
            String volumeStatus = AppShutterVolume.getFromValue(currentShutterVolume).toString(getApplicationContext());
            View.OnClickListener volumeOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShutterVolumeDialog volumeDialog = ShutterVolumeDialog
                            .newInstance(R.string.text_shutter_vol, currentShutterVolume, SettingTopActivity.this);
                    volumeDialog.showAllowingStateLoss(getFragmentManager());
                }
            };
            makeSettingRow(R.id.setting_row_volume, getString(R.string.text_shutter_vol), volumeStatus, volumeOnClickListener, null,
                    SettingRowStatus.CHECKBOX_INVISIBLE);
        } else {
            layoutVolumeRow.setVisibility(View.GONE);
        }

        LinearLayout cameraVersionLayout = (LinearLayout) findViewById(R.id.setting_row_camera_version);
        if (cameraIsConnected) {
            cameraVersionLayout.setVisibility(LinearLayout.VISIBLE);
            View.OnClickListener cameraVersionOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceInfoActivity.startView(SettingTopActivity.this);
                }
            };
            makeSettingRow(R.id.setting_row_camera_version, getString(R.string.title_cam_info), null, cameraVersionOnClickListener, null,
                    SettingRowStatus.CHECKBOX_INVISIBLE);
        } else {
            cameraVersionLayout.setVisibility(LinearLayout.GONE);
        }

        View.OnClickListener appVersionOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfoActivity.startView(SettingTopActivity.this);
            }
        };
        makeSettingRow(R.id.setting_row_app_version, getString(R.string.title_app_info), null, appVersionOnClickListener, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        View.OnClickListener manualOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        showOnlineManal();
                    }
                });
            }
        };
        makeSettingRow(R.id.setting_row_manual, getString(R.string.title_manual), null, manualOnClickListener, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        View.OnClickListener privacyPolicyOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        showOnlinePrivacyPolicy();
                    }
                });
            }
        };
        makeSettingRow(R.id.setting_row_privacy_policy, getString(R.string.title_privacy_policy), null, privacyPolicyOnClickListener, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        String twitterScreenName = getTwitterScreenName();
        // A Twitter login with no stored screen name is treated as broken and reset.
        // isTwitterLogin is asked again below rather than reusing this answer, so the row reflects
        // any change the reset made.
        if (twitterScreenName == null && isTwitterLogin()) {
            // logged in without a screen name: reset the twitter share setting
            clearTwitterShareSetting();
        }

        String twitterStatus;
        View.OnClickListener twitterOnclickListener;
        if (isTwitterLogin()) {
            // Shown as "@name" for a logged-in user; the click then offers to turn sharing off.
            twitterStatus = "@" + twitterScreenName;
            twitterOnclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwitterShareOffDialog dialog = new TwitterShareOffDialog();
                    dialog.show(getFragmentManager(), null);
                }
            };
        } else {
            twitterStatus = getString(R.string.text_share_status_off);
            twitterOnclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                        @Override
                        public void onSuccess() {
                            TwitterActivity.startView(SettingTopActivity.this, ACTIVITY_PATH, null);
                        }
                    });
                }
            };
        }
        SettingRowStatus twitterRowStatus;
        // The row is shown as DISABLED when the account itself was created through Twitter;
        // otherwise it is a normal row.
        if (isThetaAccountCreatedByTwitterAccount()) {
            twitterRowStatus = SettingRowStatus.DISABLED;
        } else {
            twitterRowStatus = SettingRowStatus.CHECKBOX_INVISIBLE;
        }

        makeSettingRow(R.id.setting_row_twitter, getString(R.string.text_twitter), twitterStatus, twitterOnclickListener,
                R.drawable.appicon_tw, twitterRowStatus);

        String weiboStatus;
        View.OnClickListener weiboOnclickListener;
        if (isWeiboLogin()) {
            // Same pattern as the Twitter row; here the screen name is taken as is.
            weiboStatus = "@" + getWeiboScreenName();
            weiboOnclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WeiboShareOffDialog dialog = new WeiboShareOffDialog();
                    dialog.show(getFragmentManager(), null);
                }
            };
        } else {
            weiboStatus = getString(R.string.text_share_status_off);
            weiboOnclickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {
                        @Override
                        public void onSuccess() {
                            WeiboActivity.startView(SettingTopActivity.this, ACTIVITY_PATH, null);
                        }
                    });
                }
            };
        }
        SettingRowStatus weiboRowStatus;
        // Disabled on the same rule as Twitter: when the account was created through Weibo.
        if (isThetaAccountCreatedByWeiboAccount()) {
            weiboRowStatus = SettingRowStatus.DISABLED;
        } else {
            weiboRowStatus = SettingRowStatus.CHECKBOX_INVISIBLE;
        }
        makeSettingRow(R.id.setting_row_weibo, getString(R.string.text_weibo), weiboStatus, weiboOnclickListener,
                R.drawable.appicon_wb, weiboRowStatus);

        // Called at the end of every redraw, after the rows' visibility may have changed.
        updateOnScrollStoppedListener();
    }

    /**
     * Saves the GPS flag, sets the checkbox to match, and when switching off resets the camera's
     * GPS property if a PTP/IP session is open. Switching on sends nothing to the camera here.
     */
    private void setGpsStatus(boolean flag) {
        SharedPreferences sharedPreferences = getSharedPreferences("RICOH_THETA", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SHARED_PREFERENCE_KEY_GPS", flag);
        // commit writes synchronously, so the value is saved before the checkbox changes.
        editor.commit();

        LinearLayout rowLayout = (LinearLayout) findViewById(R.id.setting_row_gps);
        CheckBox check = (CheckBox) rowLayout.findViewById(R.id.setting_list_switch);
        check.setChecked(flag);

        // The reset task runs only when turning off, and only while PtpipConnector reports a
        // connection.
        if (!flag) {
            if (PtpipConnector.isConnected()) {
                new SettingTopActivity.ResetGpsPropertyTask().execute();
            }
        }
    }

    /**
     * Facebook SDK login: on success the profile name is saved as the logged-in user, while a
     * cancel or an error both show the same sharing-failed toast.
     */
    private void loginToFacebook() {
        Facebook.loginToFacebook(SettingTopActivity.this, new Facebook.OnLoginListener() {
            @Override
            public void onSuccess(LoginResult loginResult, Profile profile) {
                String userName = profile.getName();
                Facebook.saveAsLogin(SettingTopActivity.this, userName);
            }

            @Override
            public void onCancel() {
                failedToShareSNSToast.show();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(getClass().getSimpleName(), error.getMessage());
                failedToShareSNSToast.show();
            }
        });
    }

    /**
     * Builds the base class toasts and then this screen's own; the lint warning is suppressed
     * because the toast is made now and shown later.
     */
    @SuppressLint("ShowToast")
    @Override
    protected void makeToast() {
        super.makeToast();
        needToFirmUpdateToChangeWifiPasswordToast = Toast.makeText(getApplicationContext(),
                getString(R.string.text_need_to_firmupdate_to_change_wifi_password), Toast.LENGTH_LONG);
    }

    /**
     * Asks the camera for its model and firmware off the main thread, then either opens the
     * password screen or explains that a firmware update is needed.
     */
    private class StartChangeWifiPasswordTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible there.
         */
        private boolean canChangeWifiPassword = false;

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            // Every failure, whether IO, camera or application exception, is reported as a lost
            // camera connection.
            try {
                canChangeWifiPassword = canChangeWifiPassword();
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SettingTopActivity", "failed to check firm version", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("SettingTopActivity", "failed to check firm version", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaApplicationException e) {
                Log.e("SettingTopActivity", "failed to check firm version", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            switch (result) {
            case SUCCESS:
                // SUCCESS only means the check ran; the answer itself decides between the password
                // screen and the update toast.
                if (canChangeWifiPassword) {
                    ChangeWifiPasswordActivity.startView(SettingTopActivity.this);
                } else {
                    needToFirmUpdateToChangeWifiPasswordToast.show();
                }
                break;
            case FAIL_CAMERA_DISCONNECTED:
                failedToConnectToast.show();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Clears the access token, logs out of the Facebook SDK only when its sharing was logged in,
     * clears the Facebook share and privacy settings, then redraws so the row offers login again.
     */
    private void logout() {
        saveAccessToken(null);
        if (isShareSettingsOfFacebookLogedin()) {
            Facebook.logout();
        }
        clearFacebookShareSetting();
        clearPrivacySetting();

        drawView();
    }

    /**
     * Starts the screen at once when the app is in the foreground. Otherwise it stores a listener
     * in the shared static field and the screen starts when that listener fires; a later call
     * replaces any listener stored before.
     */
    public static void startView(Activity activity) {
        if (isApplicationForeground(activity)) {
            startSettingTopView(activity);
            return;
        }

        onActivityStartListener = new OnActivityStartListener() {
            @Override
            public void onStartActivity() {
                startSettingTopView(activity);
            }
        };
    }

    private static void startSettingTopView(Activity activity) {
        Intent intent = new Intent(activity, SettingTopActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an instance already in the task is brought to the front
        // with the activities above it closed, so no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Reads the camera's sleep delay through a new PtpipInitiator made from the app's socket
     * factory and the camera IP resource. It returns null on any IO or camera error.
     */
    private class GetSleepTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer sleepSecond = null;
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                sleepSecond = ptp.getSleepDelay();
            } catch (IOException e) {
                Log.e("GetSleepTask", "error occurred when get sleepValue", e);
            } catch (ThetaException e) {
                Log.e("GetSleepTask", "error occurred when get sleepValue", e);
            }
            return sleepSecond;
        }

        @Override
        protected void onPostExecute(Integer sleepValue) {
            // On failure the cached value is kept and a toast shown; drawView runs either way so
            // the screen is not left undrawn.
            if (sleepValue != null) {
                currentSleepSecond = sleepValue;
            } else {
                failedToConnectToast.show();
            }
            drawView();
        }
    }

    /**
     * Reads the shutter volume the same way GetSleepTask reads the sleep delay, with null meaning
     * failure.
     */
    private class GetVolumeTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer volume = null;
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                volume = ptp.getShutterVolume();
            } catch (IOException e) {
                Log.e("GetVolumeTask", "error occurred when get sleepValue", e);
            } catch (ThetaException e) {
                Log.e("GetVolumeTask", "error occurred when get sleepValue", e);
            }
            return volume;
        }

        @Override
        protected void onPostExecute(Integer volume) {
            // A failed read keeps the previous cached volume.
            if (volume != null) {
                currentShutterVolume = volume;
            } else {
                failedToConnectToast.show();
            }
            drawView();
        }
    }

    /**
     * Runs the stored action once the network switch is done and then clears it, so the same
     * action does not run twice.
     */
    @Override
    protected void processAfterNetworkSwitching() {
        switch (processAfterNetworkSwitching) {
        case TO_PTP_SESSION:
            callCameraConnectionTask(false);
            break;
        case TO_LOGIN:
            LoginStartActivity.startView(this, getScheme() + "://" + ACTIVITY_PATH, null, null);
            break;
        case TO_TWITTER_LOGIN:
            TwitterActivity.startView(SettingTopActivity.this, ACTIVITY_PATH, null);
            break;
        case TO_FACEBOOK_LOGIN:
            loginToFacebook();
            break;
        case TO_WEIBO_LOGIN:
            WeiboActivity.startView(SettingTopActivity.this, ACTIVITY_PATH, null);
            break;
        case TO_NEWS:
            NewsActivity.startView(SettingTopActivity.this);
            break;
        case TO_MANUAL:
            showOnlineManal();
            break;
        case TO_PRIVACY_POLICY:
            showOnlinePrivacyPolicy();
            break;
        default:
            break;
        }
        processAfterNetworkSwitching = null;
    }

    /**
     * Writes the sleep delay and the matching auto power off delay to the camera, showing a
     * progress dialog for the duration. The two writes are separate commands: if the second fails,
     * the camera keeps the new sleep delay but the result is a failure, and the list is read
     * again.
     */
    private class SetSleepTask extends AsyncTask<Void, Void, PtpipCommandResult> {
        private short sleepSecond;
        SimpleProgressDialogFragment dialog;

        public SetSleepTask(short sleepSecond) {
            this.sleepSecond = sleepSecond;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the dialog is shown before the camera work
            // starts.
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                ptp.setSleepDelay(sleepSecond);
                // E.g. 180 s gives 3 + 5 = 8 minutes, while 0 stays 0.
                int autoPowerOff = calcAutoPoweroff(sleepSecond);
                ptp.setAutoPowerOffDelay(autoPowerOff);
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SetSleepTask", "error occurred when set sleepValue", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("GetSleepTask", "error occurred when get sleepValue", e);
                // 8217: the camera reports it is busy
                if (e.getStatus() == PtpipConnector.RESPONSE_DEVICE_BUSY) {
                    result = PtpipCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            // The dialog is dismissed only if it is still showing; the state-loss variant avoids
            // an exception when the task ends after the activity saved its state.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            switch (result) {
            case SUCCESS:
                // On success the cache and the row text are updated in place rather than by a full
                // redraw; 300 s shows "5" plus the minute label.
                currentSleepSecond = sleepSecond;
                LinearLayout layout = (LinearLayout) findViewById(R.id.setting_row_sleep);
                TextView value = (TextView) layout.findViewById(R.id.setting_list_status);

                if (sleepSecond == NO_SLEEP) {
                    value.setText(R.string.text_choice_off);
                } else {
                    value.setText(TimeUnit.SECONDS.toMinutes(sleepSecond) + getString(R.string.text_sleep_minute));
                }
                break;
            // A busy camera keeps the old value and only shows a toast, with no reload.
            case FAIL_DEVICE_BUSY:
                deviceBusyToast.show();
                break;
            // Any other failure shows a toast and calls drawList, which reads the values again, or
            // hides the camera rows if the camera is gone.
            default:
                failedToConnectToast.show();
                drawList();
                break;
            }
        }
    }

    /**
     * Converts seconds to whole minutes, dropping any remainder, and adds AUTO_POWER_OFF_DELAY
     * unless the result is 0. E.g. 420 gives 12, and 59 gives 0, which stays 0.
     */
    private int calcAutoPoweroff(int sleepSecond) {
        int autoPowerOff = (int) TimeUnit.SECONDS.toMinutes(sleepSecond);
        if (autoPowerOff != NO_SLEEP) {
            autoPowerOff += AUTO_POWER_OFF_DELAY;
        }
        return autoPowerOff;
    }

    /**
     * Single-choice dialog for the sleep delay, opened with the current value in its arguments.
     * The choices and their labels are kept in static arrays whose indexes match.
     */
    public static class SleepDialog extends ThetaDialogFragment {
        private static final String TITLE = "TITLE";
        private static final String SLEEP = "SLEEP";
        /**
         * List order: the three delays, then off; the index of the selected row is looked up in
         * this array.
         */
        private static final short sleeps[] = { SLEEP_SHORT, SLEEP_MEDIUM, SLEEP_LONG, NO_SLEEP };
        /**
         * Filled in newInstance from the context's strings, because a static field has no Context
         * of its own.
         */
        private static final String[] text = new String[sleeps.length];

        public static SleepDialog newInstance(int title, int currentSleep, Context context) {
            SleepDialog frag = new SleepDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE, title);
            args.putInt(SLEEP, currentSleep);
            frag.setArguments(args);

            String minute = context.getString(R.string.text_sleep_minute);
            String off = context.getString(R.string.text_choice_off);
            // NO_SLEEP gets the "off" label and every other entry gets its minutes plus the minute
            // label, e.g. 300 becomes "5" plus the label.
            for (int i = 0; i < sleeps.length; i++) {
                if (sleeps[i] == NO_SLEEP) {
                    text[i] = off;
                } else {
                    text[i] = TimeUnit.SECONDS.toMinutes(sleeps[i]) + minute;
                }
            }
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt(TITLE);
            int currentSleepSecond = getArguments().getInt(SLEEP);
            int cursor = -1;
            // cursor stays -1 when the camera's value is none of the four, e.g. 600 s, and the
            // dialog then shows no item selected.
            for (int i = 0; i < sleeps.length; i++) {
                if (sleeps[i] == currentSleepSecond) {
                    cursor = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(title);
            builder.setSingleChoiceItems(text, cursor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen row's seconds are sent by a SetSleepTask created on the hosting
                    // activity; activity.new is needed because the task is an inner class.
                    short sleepSecond = sleeps[which];

                    SettingTopActivity activity = (SettingTopActivity) getActivity();
                    activity.new SetSleepTask(sleepSecond).execute();

                    dismissAllowingStateLoss();
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Writes the shutter volume to the camera with one command; errors and progress are handled
     * the same way as in SetSleepTask.
     */
    private class SetShutterVolumeTask extends AsyncTask<Void, Void, PtpipCommandResult> {
        private int volume;
        SimpleProgressDialogFragment dialog;

        public SetShutterVolumeTask(int volume) {
            this.volume = volume;
        }

        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                ptp.setShutterVolume(volume);
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SetShutterVolumeTask", "error occurred when set sleepValue", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("GetShutterVolumeTask", "error occurred when get sleepValue", e);
                // 8217: the camera reports it is busy
                if (e.getStatus() == PtpipConnector.RESPONSE_DEVICE_BUSY) {
                    result = PtpipCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            switch (result) {
            case SUCCESS:
                // On success the cache and the row label are updated from the same enum mapping
                // drawView uses.
                currentShutterVolume = volume;
                LinearLayout layout = (LinearLayout) findViewById(R.id.setting_row_volume);
                TextView value = (TextView) layout.findViewById(R.id.setting_list_status);
                value.setText(AppShutterVolume.getFromValue(volume).toString(getApplicationContext()));
                break;
            case FAIL_DEVICE_BUSY:
                deviceBusyToast.show();
                break;
            default:
                failedToConnectToast.show();
                drawList();
                break;
            }
        }

    }

    /**
     * Single-choice dialog for the shutter volume. Labels are stored by enum ordinal, so list
     * position, ordinal and the values() index all match; a pick at index i sends
     * values()[i].getShutterVolume().
     */
    public static class ShutterVolumeDialog extends ThetaDialogFragment {
        private static final String TITLE = "TITLE";
        private static final String VOLUME = "VOLUME";
        private static final String[] text = new String[AppShutterVolume.values().length];

        public static ShutterVolumeDialog newInstance(int stringID, int volume, Context context) {
            ShutterVolumeDialog frag = new ShutterVolumeDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE, stringID);
            args.putInt(VOLUME, volume);
            frag.setArguments(args);

            for (AppShutterVolume value : AppShutterVolume.values()) {
                // Each label is written at its entry's ordinal, so the array follows declaration
                // order.
                text[value.ordinal()] = value.toString(context);
            }
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt(TITLE);

            int volume = getArguments().getInt(VOLUME);
            // The current value is mapped to its enum entry, and that entry's ordinal is the
            // preselected row.
            int cursor = AppShutterVolume.getFromValue(volume).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(title);
            builder.setSingleChoiceItems(text, cursor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppShutterVolume[] values = AppShutterVolume.values();
                    SettingTopActivity activity = (SettingTopActivity) getActivity();
                    activity.new SetShutterVolumeTask(values[which].getShutterVolume()).execute();
                    dismissAllowingStateLoss();
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Copy or move choice stored under the same preference key that drawView reads: index 0 saves
     * false (copy) and index 1 saves true (move).
     */
    public static class TransferSettingDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RICOH_THETA",
                    Activity.MODE_PRIVATE);
            // One editor, made when the dialog is created, is used by the click handler for both
            // choices.
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            boolean deleteCameraPhoto = sharedPreferences.getBoolean(
                    "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", false);
            // Preselects "move" when the stored flag is true, and "copy" otherwise or when the key
            // is missing.
            int defaultSettingIndex = deleteCameraPhoto == true ? 1 : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String[] selectArray = { getString(R.string.text_copy), getString(R.string.text_move) };
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.text_transfer_setting)
                    .setSingleChoiceItems(selectArray, defaultSettingIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the item already selected still writes the flag and redraws.
                            switch (which) {
                            case 0: {
                                editor.putBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO",
                                        false);
                                editor.commit();
                                closeDialog();
                                break;
                            }
                            case 1: {
                                editor.putBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO",
                                        true);
                                editor.commit();
                                closeDialog();
                                break;
                            }
                            default:
                                break;
                            }
                        }
                    });

            return builder.create();
        }

        /**
         * Closes the dialog and then has the activity redraw so the row shows the new choice.
         */
        private void closeDialog() {
            dismissAllowingStateLoss();
            SettingTopActivity activity = (SettingTopActivity) getActivity();
            activity.drawList();
        }
    }

    /**
     * Non-static inner dialog with access to the activity's methods; the lint check for fragments
     * the system must recreate is suppressed.
     */
    @SuppressLint("ValidFragment")
    public class FacebookShareOffDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.text_choose_facebook_share_off);
            // Confirming logs out of the Facebook SDK and clears the stored Facebook share
            // setting.
            builder.setPositiveButton(R.string.text_share_status_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Facebook.logout();
                    clearFacebookShareSetting();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do.
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Confirms turning Twitter sharing off: clears the stored setting, redraws the list, then
     * turns Twitter posting off.
     */
    public static class TwitterShareOffDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.text_choose_twitter_share_off);
            builder.setPositiveButton(R.string.text_share_status_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingTopActivity activity = (SettingTopActivity) getActivity();
                    activity.clearTwitterShareSetting();
                    activity.drawView();
                    activity.setTwitterPost(false);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }

    }

    /**
     * Same flow as the Twitter dialog, for Weibo sharing.
     */
    public static class WeiboShareOffDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.text_choose_weibo_share_off);
            builder.setPositiveButton(R.string.text_share_status_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingTopActivity activity = (SettingTopActivity) getActivity();
                    activity.clearWeiboShareSetting();
                    activity.drawView();
                    activity.setWeiboPost(false);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }

    }

    @SuppressLint("ValidFragment")
    public static class LogoutDialog extends ThetaDialogFragment {
        /**
         * newInstance stores the activity in this static field. The confirm button calls logout
         * on the activity the dialog is shown in, which is a new one after a recreation.
         */
        private static SettingTopActivity settingTopActivity;

        /**
         * Stores the activity in the static field and attaches an empty arguments bundle.
         */
        public static LogoutDialog newInstance(SettingTopActivity activity) {
            LogoutDialog dialog = new LogoutDialog();
            settingTopActivity = activity;
            Bundle args = new Bundle();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.text_logout_confirm_dialog);
            // Confirming logs out through the activity that currently hosts the dialog.
            builder.setPositiveButton(R.string.title_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SettingTopActivity) getActivity()).logout();

                }
            });
            // AlertDialog buttons close the dialog on their own, so cancel needs no action.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do.
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }

    }

    /**
     * Opens the manual URI, built from a string resource by createUriWithParamUtm, in whatever app
     * handles ACTION_VIEW.
     */
    private void showOnlineManal() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(createUriWithParamUtm(R.string.uri_theta_manual)));
        startActivity(intent);
    }

    private void showOnlinePrivacyPolicy() {
        // The privacy policy URI is three string resources joined in order: protocol, host, then
        // path.
        String uri = getString(R.string.server_protocol) + getString(R.string.server_webhost)
                + getString(R.string.uri_theta_privacy_policy);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Opens a PTP/IP session, reads the model and firmware version from DeviceInfo, and lets
     * FirmVersion decide. It does network I/O, so here it is called only from
     * StartChangeWifiPasswordTask's background step.
     */
    protected boolean canChangeWifiPassword() throws IOException, ThetaException, ThetaApplicationException {
        PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                getString(R.string.theta_ip_address));
        DeviceInfo deviceInfo = ptp.getDeviceInfo();
        String model = deviceInfo.getModel();
        String firmVersion = deviceInfo.getDeviceVersion();

        FirmVersion firm = new FirmVersion(model, firmVersion);
        return firm.canChangeWifiPassword();
    }

    /**
     * Sets the scroll view's layout listeners again after each redraw of the list.
     */
    private void updateOnScrollStoppedListener() {
        OverScrollableScrollView pullRefreshScrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        pullRefreshScrollView.setGlobalLayoutListener();
        pullRefreshScrollView.setChildGlobalLayoutListener();
    }
}
