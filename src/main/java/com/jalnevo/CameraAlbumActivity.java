package com.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.jalnevo.entity.Photo;
import com.jalnevo.lib.PtpipInitiator;
import com.jalnevo.lib.ThetaException;
import com.jalnevo.util.ImageUtility;
import com.jalnevo.view.AlbumListArrayAdapter;
import com.jalnevo.view.AlbumListRow;
import com.jalnevo.view.SimpleProgressDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * カメラ内画像一覧画面。
 * The camera's photos and movies over PTP/IP, newest first, each with the thumbnail of its
 * ObjectInfo. A tap imports the file into the app's photo folder under its camera file name; when
 * the transfer setting says move (SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO), the file is
 * then deleted on the camera.
 */
public class CameraAlbumActivity extends AlbumTabBaseActivity {

    private static final String TAG = "CameraAlbumActivity";

    public static void startView(final Activity activity) {
        Intent intent = new Intent(activity, CameraAlbumActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout comes first so that the superclass finds the tab bar.
        setContentView(R.layout.activity_camera_album);
        super.onCreate(savedInstanceState);
    }

    /**
     * 画像一覧の表示。The camera connection check of every resume ends here.
     */
    @Override
    protected void drawList() {
        new GetPhotoListTask().execute();
    }

    private PtpipInitiator createInitiator() throws IOException, ThetaException {
        return new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                getString(R.string.theta_ip_address));
    }

    /**
     * Reads the camera's photos and movies (other objects, such as folders, are skipped) and
     * builds their rows. On a failure the list is emptied and the failure toast shown.
     */
    private class GetPhotoListTask extends AsyncTask<Void, Void, List<AlbumListRow>> {

        private PtpipCommandResult result = PtpipCommandResult.SUCCESS;

        @Override
        protected List<AlbumListRow> doInBackground(Void... params) {
            List<AlbumListRow> rows = new ArrayList<AlbumListRow>();
            try {
                PtpipInitiator ptp = createInitiator();
                int[] handles = ptp.getObjectHandles();
                // The camera lists its files oldest first.
                for (int i = handles.length - 1; i >= 0; i--) {
                    Photo photo = ptp.getObjectInfo(handles[i]);
                    if (photo.getObjectFormat() == PtpipInitiator.OBJECT_FORMAT_JPEG
                            || photo.getObjectFormat() == PtpipInitiator.OBJECT_FORMAT_MOVIE) {
                        rows.add(createRow(photo, ptp.getThumb(handles[i])));
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "failed to get the camera's files", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e(TAG, "failed to get the camera's files: " + e.getStatus(), e);
                result = toResult(e);
            }
            return result == PtpipCommandResult.SUCCESS ? rows : new ArrayList<AlbumListRow>();
        }

        @Override
        protected void onPostExecute(List<AlbumListRow> rows) {
            ListView list = (ListView) findViewById(R.id.camera_album_list);
            list.setAdapter(new AlbumListArrayAdapter(CameraAlbumActivity.this, R.layout.listlayout_album, rows));
            if (result != PtpipCommandResult.SUCCESS) {
                showFailure(result);
            }
        }

        private AlbumListRow createRow(final Photo photo, byte[] thumb) {
            AlbumListRow row = new AlbumListRow();
            Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            row.setIcon(bitmap != null ? new BitmapDrawable(getResources(), bitmap)
                    : getResources().getDrawable(R.drawable.img2));
            row.setText(photo.getFilename());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ImportTask(photo).execute();
                }
            });
            return row;
        }
    }

    /**
     * Copies one camera file into the photo folder (through a temporary file, so that a broken
     * transfer leaves nothing the album would list) and, to move it, deletes it on the camera.
     */
    private class ImportTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        private final Photo photo;

        private boolean moved;

        private SimpleProgressDialogFragment progressDialog;

        ImportTask(Photo photo) {
            this.photo = photo;
        }

        @Override
        protected void onPreExecute() {
            moved = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE)
                    .getBoolean(SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, false);
            progressDialog = new SimpleProgressDialogFragment();
            progressDialog.showAllowingStateLoss(getFragmentManager());
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            File file = new File(ImageUtility.getPhotoDirectory(CameraAlbumActivity.this), photo.getFilename());
            File temporary = new File(file.getPath() + ".tmp");
            try {
                PtpipInitiator ptp = createInitiator();
                OutputStream out = new FileOutputStream(temporary);
                try {
                    ptp.getObject(photo.getPhotoId(), out);
                } finally {
                    out.close();
                }
                if (!temporary.renameTo(file)) {
                    throw new IOException("failed to rename " + temporary);
                }
                if (moved) {
                    ptp.deleteObject(photo.getPhotoId());
                }
                return PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e(TAG, "failed to import " + photo.getFilename(), e);
                return PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e(TAG, "failed to import " + photo.getFilename() + ": " + e.getStatus(), e);
                return toResult(e);
            } finally {
                temporary.delete();
            }
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            if (progressDialog.getDialog() != null) {
                progressDialog.dismissAllowingStateLoss();
            }
            if (result != PtpipCommandResult.SUCCESS) {
                showFailure(result);
                return;
            }
            // The service makes the little planet thumbnail of the new photo.
            reStartLittlePlanetService();
            Toast.makeText(getApplicationContext(), getString(R.string.text_import_completed,
                    photo.getFilename()), Toast.LENGTH_LONG).show();
            if (moved) {
                drawList();
            }
        }
    }
}
