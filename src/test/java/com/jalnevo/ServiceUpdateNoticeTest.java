package com.jalnevo;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ServiceStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceUpdateNoticeTest {
    /**
     * A new paused executor is made for each test instance, so queued tasks never carry over from
     * one test to the next.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        ServiceStandIn.start();
        ServiceStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private boolean openAlbumAndCheckNotice() {
        Robolectric.buildActivity(AlbumActivity.class).setup();
        // Settling runs the album's background check before the latest dialog is read.
        CameraTestSupport.settle(executor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any showing dialog does not count: it must hold the v3_message view, so other dialogs
        // are ignored.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.v3_message) != null;
    }

    @Test
    public void theNoticeAppearsWhenTheServiceReportsAnUpdate() {
        ServiceStandIn.setUpdate(true);
        assertTrue(openAlbumAndCheckNotice());
    }

    @Test
    public void noNoticeWithoutAnUpdateOrWhenTheServiceFails() {
        assertFalse(openAlbumAndCheckNotice());
        ServiceStandIn.setUpdate(true);
        // With the service unavailable, a reported update still brings no notice.
        ServiceStandIn.setAvailable(false);
        assertFalse(openAlbumAndCheckNotice());
    }
}
