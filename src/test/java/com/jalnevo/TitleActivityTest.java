/*
 * Checks TitleActivity's start: with location granted, it opens AlbumActivity after the splash and
 * finishes. Otherwise it first shows the demand_permission dialog and starts nothing until the
 * permission answer arrives. Even a denied answer opens AlbumActivity.
 */
package com.jalnevo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the title asks for location when it isn't granted, else shows the logo and then
 * opens the album.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

    @Test
    public void splashOpensAlbumWhenLocationIsGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();

        Intent next = null;
        // Polls up to 100 x 100 ms = 10 s, idling the main looper each time, because the album is
        // started after the splash delay, not at once.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(title).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());
        // The title finishes itself, so Back from the album does not return to it.
        assertTrue(title.isFinishing());
    }

    @Test
    public void asksForLocationThenOpensAlbumWhateverTheAnswer() {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title.getString(R.string.demand_permission), shadowOf(dialog).getMessage().toString());
        // While the dialog is up, nothing has been started.
        assertNull(shadowOf(title).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button requests the permission with ThetaBaseActivity's request code, which
        // onRequestPermissionsResult is given below.
        assertEquals(ThetaBaseActivity.PERMISSION_REQUEST_FINE_LOCATION,
                shadowOf(title).getLastRequestedPermission().requestCode);
        // The result is passed in by hand, as PERMISSION_DENIED, to show that a refusal still
        // opens the album.
        title.onRequestPermissionsResult(ThetaBaseActivity.PERMISSION_REQUEST_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AlbumActivity.class.getName(),
                shadowOf(title).getNextStartedActivity().getComponent().getClassName());
    }
}
