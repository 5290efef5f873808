/*
 * Shows the album screen as a list of entry rows and keeps it in step with the camera connection.
 * onCreate wires pull-to-refresh to a connect-or-switch-Wi-Fi flow, and it starts a background
 * update check unless the user opted out. drawList runs a background query of the still-capture
 * mode, and drawView uses the result on the UI thread to decide whether the camera row appears and
 * which status picture is shown. The PTP/IP listener is registered only between onResume and
 * onPause, and any interruption it reports redraws the list. Two nested dialogs handle update
 * notices and picking a photo or movie gallery.
 */
package com.jalnevo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.api.entity.Update;
import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.eventlistener.OnOverScrollRefreshListener;
import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ptpip.connector.PtpipConnector;
import com.jalnevo.lib.ptpip.eventlistener.PtpipEventListener;
import com.jalnevo.util.WifiController;
import com.jalnevo.view.AlbumListArrayAdapter;
import com.jalnevo.view.AlbumListRow;
import com.jalnevo.view.OverScrollableScrollView;
import com.jalnevo.view.ThetaDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * アルバム画面。
 *
 */
public class AlbumActivity extends AlbumTabBaseActivity {
    /**
     * MIME types passed on by SelectFileTypeDialog: item 0 opens the gallery picker for JPEG and
     * item 1 for MP4.
     */
    private final static String MIME_TYPE_JPEG = "image/jpeg";
    private final static String MIME_TYPE_MP4 = "video/mp4";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_album);
        super.onCreate(savedInstanceState);
        OverScrollableScrollView pullToRefreshScrollView =
                (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        // On pull-to-refresh, the connection flow runs when the location permission is granted or
        // the SDK level is O or lower; otherwise a permission dialog is shown instead.
        pullToRefreshScrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    new showAlertInvalidThetaDialogTask().execute();
                    // If Wi-Fi is not on the receptor network, the user is first asked to switch
                    // to it, and processAfterNetworkSwitching continues the connection later; if
                    // it already is, the connection task starts at once.
                    if (!WifiController.isConnectedToReceptor(AlbumActivity.this)) {
                        switchNetworkToCamera(R.string.text_choose_network_to_theta);
                    } else {
                        callCameraConnectionTask(true);
                    }
                } else {
                    ShowPermissionDialog dialog = ShowPermissionDialog.newInstance();
                    dialog.showAllowingStateLoss(getFragmentManager());
                }

            }
        });

        // Not THETA
        new showAlertInvalidThetaDialogTask().execute();
        //v3dialog
        boolean isUpdate = getSharedPreferences("RICOH_THETA", MODE_PRIVATE).getBoolean("SHARED_PREFERENCE_KEY_IS_UPDATE", false);
        // The flag is written by UpdateDialog's checkbox, so ticking it there stops this server
        // check on later launches.
        if (!isUpdate) {
            new CheckUpdateTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first entry of the permissions array is examined, and only for the
        // fine-location request code; any other outcome, including a denial, just shows the
        // failure toast.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION && permissions.length > 0 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new showAlertInvalidThetaDialogTask().execute();
                if (!WifiController.isConnectedToReceptor(this)) {
                    switchNetworkToCamera(R.string.text_choose_network_to_theta);
                } else {
                    callCameraConnectionTask(true);
                }
            } else {
                failedToConnectToast.show();
            }
        } else {
            failedToConnectToast.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is replaced on every resume and cleared on pause, so interruption events
        // trigger drawList only while this screen is in the foreground.
        PtpipInitiator.setPtpipEventListener(new CameraConnectionListener());
    }

    @Override
    protected void onPause() {
        super.onPause();
        PtpipInitiator.setPtpipEventListener(null);
    }

    /**
     * メイン画面部分の表示。<br />
     * 別スレッドからまず撮影モードのチェックを行い、その後にUIスレッドで表示処理を行う。
     */
    @Override
    protected void drawList() {
        new CheckStillCaptureModeTask().execute();
    }

    /**
     * メイン画面部分の表示。
     * @param currentStillCaptureMode 現在選択中の撮影モード
     */
    private void drawView(final int currentStillCaptureMode) {
        // Rows are added in a fixed order: the local-storage row and the gallery row always come
        // first, and the camera row is appended third only when the conditions below hold.
        List<AlbumListRow> albumListRowList = new ArrayList<AlbumListRow>();

        AlbumListRow albumListRowApp = new AlbumListRow();
        albumListRowApp.setIcon(getResources().getDrawable(R.drawable.img1));
        albumListRowApp.setText(getString(R.string.title_in_storage));
        albumListRowList.add(albumListRowApp);
        albumListRowApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAlbumActivity.startView(AlbumActivity.this);
            }
        });

		AlbumListRow albumListRowGallery = new AlbumListRow();
        albumListRowGallery.setIcon(getResources().getDrawable(R.drawable.gallery));
        albumListRowGallery.setText(getString(R.string.gallery));
		albumListRowList.add(albumListRowGallery);
		albumListRowGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                new SelectFileTypeDialog().showAllowingStateLoss(AlbumActivity.this.getFragmentManager());
            }
		});

        boolean isCameraSingleCaptureMode;
        // Only mode values 1 and 3 count as single capture. Value 0 gets a separate status picture
        // below but still no camera row.
        if (currentStillCaptureMode == 1 || currentStillCaptureMode == 3) {
            isCameraSingleCaptureMode = true;
        } else {
            isCameraSingleCaptureMode = false;
        }
        boolean isCameraConnected = checkCameraIsConnected();

        if (isCameraConnected && isCameraSingleCaptureMode) {
            AlbumListRow albumListRowCamera = new AlbumListRow();
            albumListRowCamera.setIcon(getResources().getDrawable(R.drawable.img2));
            albumListRowCamera.setText(getString(R.string.title_cam_storage));
            albumListRowList.add(albumListRowCamera);
            albumListRowCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// カメラ画像一覧画面に移動
                    CameraAlbumActivity.startView(AlbumActivity.this);
                }
            });
        }

        View howToConnect = findViewById(R.id.how_to_connct_message);
        ImageView connectionStatusPicture = (ImageView) findViewById(R.id.connection_status_picture);
        // Example: connected with mode 3 gives the img4 picture, a camera row and no how-to text.
        // Connected with mode 0 gives img6 and no camera row. Any disconnected state falls to
        // img3.
        if (isCameraConnected && isCameraSingleCaptureMode) {
            connectionStatusPicture.setImageResource(R.drawable.img4);
            howToConnect.setVisibility(View.GONE);
        } else if (isCameraConnected && currentStillCaptureMode == 0) {
            connectionStatusPicture.setImageResource(R.drawable.img6);
            howToConnect.setVisibility(View.GONE);
        } else {
            connectionStatusPicture.setImageResource(R.drawable.img3);
            // 過去に THETA に接続していれば参考情報として表示
            boolean hasBeenConnectedToCameraOnce = getSharedPreferences("RICOH_THETA", MODE_PRIVATE).getBoolean("has_been_connected_to_camera_once", false);
            if (hasBeenConnectedToCameraOnce) {
                howToConnect.setVisibility(View.VISIBLE);
            } else {
                howToConnect.setVisibility(View.GONE);
            }
        }

        Log.d("", "WifiController.isConnectedToReceptor(this) :" + WifiController.isConnectedToReceptor(this));
        Log.d("", "PtpipConnector.isConnected():" + PtpipConnector.isConnected());
        Log.d("", "checkCameraIsConnected():" + checkCameraIsConnected());

        AlbumListArrayAdapter albumListArrayadapter = new AlbumListArrayAdapter(this, R.layout.listlayout_album,
                albumListRowList);
        ListView albumList = (ListView)findViewById(R.id.album_list);
        albumList.setAdapter(albumListArrayadapter);
        // Runs after every redraw when the inherited wifiManager is set, so all configured
        // networks are re-enabled each time.
        if(wifiManager != null){
            WifiController.enableAllNetworks(wifiManager);
        }
    }



    /**
     * Opens the album at once if the app is in the foreground; otherwise it stores a listener in
     * the shared onActivityStartListener field, and the album opens when that listener is called.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewAlbum(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewAlbum(activity);
                }
            };
        }
    }

    private static void startViewAlbum(Activity activity) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        // Together with CLEAR_TOP, an album instance already in the task is brought to the top and
        // reused, and the activities above it are closed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void processAfterNetworkSwitching() {
        // Reached after the user switches Wi-Fi from the prompt. Unlike the refresh path, the
        // connection task is passed false here.
        callCameraConnectionTask(false);
    }

    /**
     * アップデート通知ダイアログです。
     *
     */
    public static class UpdateDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_v3, null);
            TextView message = (TextView) view.findViewById(R.id.v3_message);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            // The string resource is a format template filled with the market text and the news
            // URL, then parsed as HTML; the LinkMovementMethod set above makes its links tappable.
            message.setText(Html.fromHtml(String.format(getString(R.string.text_v3_message), getString(R.string.market), ThetaApiConnector.getNewsUrl(getContext()))));
            CheckBox doNotShowAgainCheckBox = (CheckBox) view.findViewById(R.id.check_box_do_not_show_v3_dialog_again);
            doNotShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle immediately stores the checkbox state under the key onCreate
                    // reads, using a synchronous commit; unticking it turns the update check back
                    // on.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("SHARED_PREFERENCE_KEY_IS_UPDATE", isChecked);
                    editor.commit();
                }
            });
            builder.setView(view);
            builder.setPositiveButton(R.string.btn_label_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Do nothing
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Queries the server for an update off the UI thread. Any ThetaApiException is dropped and
     * leaves the result null, so failure just means no dialog.
     */
    private class CheckUpdateTask extends AsyncTask<Void, Void, Update> {
        @Override
        protected Update doInBackground(Void... params) {
            Update update = null;
            try {
                update = ThetaApiConnector.getUpdate();
            } catch (ThetaApiException e) {
                // ignore
            }
            return update;
        }

        @Override
        protected void onPostExecute(Update update) {
            // The dialog appears only when a response arrived and its update flag is true.
            if (update != null && update.getUpdate()) {
                new UpdateDialog().showAllowingStateLoss(getFragmentManager());
            }
        }
    }

    /**
     * Gets the still-capture mode on a background thread, then hands it to drawView on the UI
     * thread, where the Short is unboxed to the int parameter.
     */
    private class CheckStillCaptureModeTask extends AsyncTask<Void, Void, Short> {

        @Override
        protected Short doInBackground(Void... params) {
            return getStillCaptureMode();
        }

        @Override
        protected void onPostExecute(Short stillCaptureMode) {
            drawView(stillCaptureMode);
        }
    }

    private class CameraConnectionListener extends PtpipEventListener {

        @Override
        public void onEventListenerInterrupted() {
            // The event may arrive off the UI thread, so the redraw is posted to it; drawList then
            // starts a new mode check rather than reusing the old value.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawList();
                }
            });
        }
    }

    /**
     * 外部ギャラリーを開くフォーマットタイプを選択するダイアログです。
     */
    public static class SelectFileTypeDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String[] selectArray = {getString(R.string.text_photo), getString(R.string.text_movie)};
            // The host activity is captured when the dialog is built, so the click handler starts
            // the gallery picker from that activity.
            final Activity albumActivity = getActivity();
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.text_select_file_type_dialog_title)
                    .setItems(selectArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    SelectGalleryContentActivity.startView(albumActivity, MIME_TYPE_JPEG);
                                    break;
                                case 1:
                                    SelectGalleryContentActivity.startView(albumActivity, MIME_TYPE_MP4);
                                    break;
                                default:
                                    // Do nothing.
                                    break;
                            }
                        }
                    });

            return builder.create();
        }
    }
}
