/*
 * Shows the logo screen at launch and then hands over to AlbumActivity, either after a fixed delay
 * or once a location permission request is answered.
 */
package com.jalnevo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * TitleActivity is the activity to show the app logo when starting.
 */
public class TitleActivity extends ThetaBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Finishes an activity instantly while starting BROUGHT_TO_FRONT.
            finish();
            return;
        }
        setContentView(R.layout.activity_title);
        // The permission dialog appears only above Android O (API 26) when fine location isn't
        // granted; otherwise the splash delay starts directly.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            ShowPermissionDialog dialog = ShowPermissionDialog.newInstance();
            dialog.showAllowingStateLoss(getFragmentManager());
        } else {
            (new ShowSplashTask()).execute(new Void[0]);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The album opens whatever the grant result is.
        AlbumActivity.startView(this);
        finish();
    }

    /**
     * Background task class to show the app logo.
     */
    private class ShowSplashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            try {
                // The sleep runs off the main thread and holds the logo for 2 seconds before
                // AlbumActivity starts; an interrupt is only logged and the flow continues.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e("ShowSplashTask", "Thread.sleep error", e);
            }
            AlbumActivity.startView(TitleActivity.this);
            finish();
            return null;
        }
    }
}
