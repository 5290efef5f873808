package com.jalnevo;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

import standin.ServiceStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceNewsTest {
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

    private LinearLayout openNews() {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        do {
            shadowOf(getMainLooper()).idle();
        } while (executor.runAll() > 0);
        return (LinearLayout) activity.findViewById(R.id.news_list);
    }

    private static String title(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.news_list_title)).getText().toString();
    }

    @Test
    public void listsTheFeedAndFallsBackToTheStoredFeed() {
        ServiceStandIn.addNews("n1", "Firmware 1.2", new Date(1388577600000L), "https://www.test.example/n1");
        ServiceStandIn.addNews("n2", "New app", new Date(1391256000000L), "https://www.test.example/n2");
        LinearLayout list = openNews();
        assertEquals(2, list.getChildCount());
        assertEquals("Firmware 1.2", title(list, 0));

        ServiceStandIn.setAvailable(false);
        list = openNews();
        assertEquals(2, list.getChildCount());
        assertEquals("New app", title(list, 1));
    }
}
