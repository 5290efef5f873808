package com.jalnevo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.entity.News;
import com.jalnevo.eventlistener.OnActivityStartListener;
import com.jalnevo.eventlistener.OnOverScrollRefreshListener;
import com.jalnevo.util.NetworkSwitcher;
import com.jalnevo.view.OverScrollableScrollView;
import com.jalnevo.view.SimpleProgressDialogFragment;

import java.util.List;

/**
 * As the News Screen.
 */
public class NewsActivity extends SettingTabBaseActivity {

    /**
     * Whether to switch the network before loading the news.
     */
    private boolean toConnetWifi = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs.
        setContentView(R.layout.activity_news);
        super.onCreate(savedInstanceState);

        // rejectTransition closes the screen without building anything.
        if (rejectTransition) {
            finish();
        } else {

            // Assignment replaces any other notification flags. The reference is cleared so this
            // is done only once.
            if (notification != null) {
                // Let the notification be cancelled automatically.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification = null;
            }

            OverScrollableScrollView scrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
            scrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {

                @Override
                public void onRefresh() {
                    // Pull-to-refresh goes through the same path as the base class's list drawing.
                    drawList();

                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Opening the news screen clears every notification this app has posted.
        notificationManager.cancelAll();
    }

    @Override
    protected void drawList() {
        // While the network list dialog is showing, the call is ignored.
        if ((networkListDialog != null) && (networkListDialog.getDialog() != null)
                && networkListDialog.getDialog().isShowing()) {
            // Do nothing while the network list dialog is showing.
            return;
        } else if (!toConnetWifi) {
            // Shows the stored list without going to the network, then re-arms the flag so that
            // the next call fetches again.
            showNewsList(null);
            toConnetWifi = true;
        } else {
            // The fetch starts only after switching away from a connected camera network succeeds.
            // Until then the flag stays down, so a redraw after a cancelled or failed switch shows
            // the stored list instead of asking again.
            toConnetWifi = false;
            switchNetworkToGeneralNetworkIfConnectedOsc(new NetworkSwitcher.SimpleListener() {

                @Override
                public void onSuccess() {
                    toConnetWifi = true;
                    UpdateNewsListTask task = new UpdateNewsListTask();
                    task.execute();
                }
            });
        }
    }

    private View.OnClickListener makeOnClickListener(final String uri) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View listLayout) {
                // The UTM resource string is appended as is to the news link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri + getString(R.string.param_utm_source_and_medium_android)));
                startActivity(intent);
            }
        };
    }

    /**
     * Start NewsActivity, or defer it until the application is in the foreground.
     *
     * @param activity Activity generation to start the "NewsActivity".
     */
    public static void startView(final Activity activity) {
        // When the application is not in the foreground, the start is kept in a static listener; a
        // later call replaces an earlier pending one.
        if (isApplicationForeground(activity)) {
            startViewNews(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {

                @Override
                public void onStartActivity() {
                    startViewNews(activity);
                }
            };
        }
    }

    /**
     * Start the News Screen.
     *
     * @param activity Calling activities.
     */
    private static void startViewNews(Activity activity) {
        Intent intent = new Intent(activity, NewsActivity.class);
        // Reuse an existing instance on the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With SINGLE_TOP, CLEAR_TOP brings an existing news screen to the top and removes the
        // activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void processAfterNetworkSwitching() {
        new UpdateNewsListTask().execute();
    }

    /**
     * Presents a list of news to the View.
     *
     * @param news List of news as the target to be shown.
     * Previously the specified values when it is null.
     */
    private void showNewsList(List<News> news) {
        LinearLayout layoutNewsList = (LinearLayout) findViewById(R.id.news_list);
        // Old rows are removed first, so repeated refreshes never duplicate entries.
        layoutNewsList.removeAllViews();

        //Data if the news has been acquired to take precedence over preserved data.
        if (news == null) {
            //Read the previous news list.
            news = getPreviousNewsList();
        }

        // A null or empty list, after the fallback to the stored list, shows the no-news text
        // instead.
        if ((news != null) && (news.size() != 0)) {

            //News to be added to the screen.
            LayoutInflater inflater = getLayoutInflater();
            for (News newsEntity : news) {
                // Inflating with a null parent ignores the layout parameters of the row's root
                // element.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.listlayout_news, null);

                //News headline.
                TextView textViewTitle = (TextView) layout.findViewById(R.id.news_list_title);
                textViewTitle.setText(newsEntity.getTitle());

                //release date of the news.
                TextView textViewPublished = (TextView) layout.findViewById(R.id.news_list_date);
                textViewPublished.setText(newsEntity.getPublished());

                //Url to show that the detail.
                layout.setOnClickListener(makeOnClickListener(newsEntity.getLink()));

                layoutNewsList.addView(layout);
            }
        } else {
            // Indicates that there is no news.
            TextView text = new TextView(this);
            text.setText(getString(R.string.text_no_news));
            layoutNewsList.addView(text);
        }
    }

    /**
     * Task to get the content of news from the cloud.
     */
    private class UpdateNewsListTask extends AsyncTask<Void, Void, List<News>> {

        SimpleProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            // Created and shown on the UI thread before the fetch starts. It is dismissed in
            // onPostExecute, allowing state loss.
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected List<News> doInBackground(Void... params) {
            List<News> news = null;
            try {

                news = ThetaApiConnector.news(NewsActivity.this);
            } catch (ThetaApiException e) {
                // On failure the result stays null, which is shown as the previous list.
                Log.d("NewsActivity", "failed to get news rss");
            }
            return news;
        }

        @Override
        protected void onPostExecute(List<News> result) {
            // Shown news.
            showNewsList(result);
            dialog.dismissAllowingStateLoss();
        }
    }
}
