package com.jalnevo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

import standin.ServiceStandIn;

import static com.jalnevo.CameraTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * News: the list of the feed (the stored one offline), the hourly check on resume
 * notifies new items; a news row opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsCheckTest {
    private static final long MINUTE = 60 * 1000;

    /**
     * A paused executor queues tasks until they are run explicitly, which keeps background feed
     * loads in step with the test.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private Application app;
    private SharedPreferences preferences;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        ServiceStandIn.start();
        ServiceStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Drops any tasks still queued, so none run into the next test.
        executor.shutdownNow();
    }

    /**
     * Stores now minus ago as the last check time, then pauses and resumes so that the resume
     * decides whether an hour has passed.
     */
    private void resumeCheckedAgo(ActivityController<?> controller, long ago) {
        preferences.edit().putLong(ThetaBaseActivity.getsharedPreferenceKeyDateGetNewsRss(),
                System.currentTimeMillis() - ago).commit();
        controller.pause().resume();
        settle(executor);
    }

    private LinearLayout openNews() {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        settle(executor);
        return (LinearLayout) activity.findViewById(R.id.news_list);
    }

    private static String title(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.news_list_title)).getText().toString();
    }

    private String text(int id) {
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void listsTheFeedAndFallsBackToTheStoredFeed() {
        // Entries are given as id, title, date and link. The first row shows the first title.
        ServiceStandIn.addNews("n1", "Firmware 1.2", new Date(1388577600000L), "https://www.test.example/n1");
        ServiceStandIn.addNews("n2", "New app", new Date(1391256000000L), "https://www.test.example/n2");
        LinearLayout list = openNews();
        assertEquals(2, list.getChildCount());
        assertEquals("Firmware 1.2", title(list, 0));

        // With the service down, the list is rebuilt from the feed saved by the previous load.
        ServiceStandIn.setAvailable(false);
        list = openNews();
        assertEquals(2, list.getChildCount());
        assertEquals("New app", title(list, 1));
    }

    @Test
    public void hourlyCheckNotifiesOnlyItemsNotSeenBefore() {
        ServiceStandIn.addNews("n1", "Firmware 1.2", new Date(1388577600000L), "https://www.test.example/n1");
        ServiceStandIn.addNews("n2", "New app", new Date(1391256000000L), "https://www.test.example/n2");
        ActivityController<SettingTopActivity> settings = Robolectric.buildActivity(SettingTopActivity.class).setup();
        settle(executor);
        // The first check sees two new items and posts one notification, id 1, whose text gives
        // the count 2.
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.status_bar_content_text, 2), text(1));
        Intent tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), tap.getComponent().getClassName());

        ServiceStandIn.addNews("n3", "Tips", new Date(1393675200000L), "https://www.test.example/n3");
        // 59 minutes is under the hour, so there is no check and no new notification even though
        // n3 is waiting.
        resumeCheckedAgo(settings, 59 * MINUTE);
        assertEquals(1, notifications.size());

        // 61 minutes triggers a check. Only n3 is unseen, so notification id 2 gives the count 1.
        resumeCheckedAgo(settings, 61 * MINUTE);
        assertEquals(2, notifications.size());
        assertEquals(app.getString(R.string.status_bar_content_text, 1), text(2));

        // Nothing is new since the last check, so nothing is posted.
        resumeCheckedAgo(settings, 61 * MINUTE);
        assertEquals(2, notifications.size());

        // Opening the news screen clears the posted notifications.
        openNews();
        assertEquals(0, notifications.size());
    }

    @Test
    public void failedCheckIsRetriedTenMinutesLater() {
        ServiceStandIn.addNews("n1", "Firmware 1.2", new Date(1388577600000L), "https://www.test.example/n1");
        ServiceStandIn.setAvailable(false);
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(SettingTopActivity.class).setup();
        settle(executor);

        assertEquals(0, notifications.size());
        long checked = preferences.getLong(ThetaBaseActivity.getsharedPreferenceKeyDateGetNewsRss(), 0);
        // A failed check stores a time 50 minutes in the past, so the hour runs out ten minutes
        // later. The bounds bracket the call with the test's own clock readings.
        assertTrue(checked >= before - 50 * MINUTE && checked <= System.currentTimeMillis() - 50 * MINUTE);
    }

    @Test
    public void tappingANewsRowOpensItsLink() {
        ServiceStandIn.addNews("n1", "Firmware 1.2", new Date(1388577600000L), "https://www.test.example/n1");
        LinearLayout list = openNews();

        list.getChildAt(0).performClick();
        Intent intent = shadowOf((NewsActivity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The opened link is the item's URL with the app's tracking parameters appended.
        assertEquals("https://www.test.example/n1" + app.getString(R.string.param_utm_source_and_medium_android),
                intent.getDataString());
    }
}
