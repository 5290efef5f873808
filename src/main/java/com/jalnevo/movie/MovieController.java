/*
 * Drives the on-screen playback controls for a movie that the host activity hands over through
 * Holder. onCreate takes the movie and the preferences, onCreateView inflates the panel, reads the
 * argument flags and the stored repeat setting, then initPanel wires the buttons, seek bar, repeat
 * toggle and player callbacks to the private helpers. The completed and seeking flags are shared
 * between those callbacks and updatePanel, which run() calls, so a periodic refresh does not fight
 * user seeks or the end-of-movie position. onCreate must come before onCreateView, because the
 * movie and prefs it sets are used there.
 */
package com.jalnevo.movie;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnevo.MovieSphereViewActivity;
import com.jalnevo.R;
import com.jalnevo.sphere.SplitPattern;
import com.jalnevo.util.Logger;
import com.jalnevo.view.SlideAnimation;

import java.io.IOException;

/**
 * run() only calls updatePanel, so posting this object to a handler refreshes the seek bar and the
 * position text.
 */
public class MovieController extends Fragment implements Runnable {

    //--- Public Constants --------------------------------------------------------------------//

    public static final String HEAD_TRACKING_ENABLED = "HEAD_TRACKING_ENABLED";
    /**
     * Argument keys read with Bundle.getBoolean in onCreateView; a missing key reads as false.
     */
    public static final String VR_VIEW_ON = "VR_VIEW_ON";

    /**
     * The hosting activity must implement this, since getHolder casts getActivity() to Holder.
     */
    public interface Holder {

        /**
         * Read in onStart; false turns the panel INVISIBLE once the view exists.
         */
        boolean isMovieControllerVisibleInitially();

        /**
         * Fetched once in onCreate; null makes onCreateView return no view.
         */
        MovieEquirectangular getMovieEquirectangular();

        /**
         * Null leaves the reset sight button unwired and resetSightButton unset.
         */
        View.OnClickListener getResetSightButtonListener();

    }

    /**
     * The logger for MovieController.
     */
    private static final Logger LOG = new Logger(MovieController.class.getSimpleName());

    //--- Private Variables ---------------------------------------------------------------------//

    /**
     * The control panel on MovieSphere.
     */
    private LinearLayout panel;

    /**
     * True after playback ends without looping; while set, updatePanel keeps the seek bar at the
     * end instead of reading the player. play() and the start of a seek-bar drag clear it.
     */
    private boolean completed = false;

    /**
     * True from a user-driven seekTo until onSeekComplete; while set, further drag positions are
     * dropped so only one seek is pending.
     */
    private boolean seeking = false;

    /** Panel animation for showing or hiding with slide */
    private ObjectAnimator animation;

    /** Button for playback. */
    private ImageButton playButton;

    /** Button for playback pause. */
    private ImageButton pauseButton;

    /** Seeker for movie position. */
    private SeekBar positionSeeker;

    /** TextView for movie position. */
    private TextView positionText;

    /** TextView for movie duration. */
    private TextView durationText;

    /** Toggle button to turn on/off repeating. */
    private ToggleButton repeatButton;

    /** Button for reset sight. */
    private ImageButton resetSightButton;

    /**
     * Shown and wired only when head tracking is enabled, otherwise GONE.
     */
    private ImageButton btnBottomVR;

    /** Preference. */
    private SharedPreferences prefs;

    //--- MovieEquirectangular -----------------------------------------------------------------//

    private MovieEquirectangular movie;

    //--- Fragment Overrides --------------------------------------------------------------------//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.d("onCreate");
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, which checks it for null.
        movie = getHolder().getMovieEquirectangular();
        // MODE_PRIVATE keeps the preference file private to the app.
        prefs = getActivity().getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.d("onCreateView");

        Bundle bundle = getArguments();

        final boolean headTrackingEnabled = bundle.getBoolean(HEAD_TRACKING_ENABLED);
        final boolean vrViewOn = bundle.getBoolean(VR_VIEW_ON);

        // Without a movie no view is inflated, so panel and every control stay null.
        if (movie == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_movie_controller_view, container, false);

        panel = (LinearLayout) view.findViewById(R.id.layout_movie_controller_area);

        playButton = findImageButton(view, R.id.movie_play);

        pauseButton = findImageButton(view, R.id.movie_pause);

        positionSeeker = (SeekBar) view.findViewById(R.id.movie_seek);

        repeatButton = (ToggleButton) view.findViewById(R.id.movie_repeat);

        positionText = (TextView) view.findViewById(R.id.movie_position);

        durationText = (TextView) view.findViewById(R.id.movie_duration);

        View.OnClickListener buttonListener = getHolder().getResetSightButtonListener();
        // The reset sight button is wired only when the Holder supplies a listener; in VR view it
        // starts disabled and changeViewMode can enable it later.
        if (buttonListener != null) {
            resetSightButton = findImageButton(view, R.id.movie_reset_site);
            resetSightButton.setOnClickListener(buttonListener);
            if (vrViewOn) {
                resetSightButton.setEnabled(false);
            }
        }
        btnBottomVR = (ImageButton) view.findViewById(R.id.movie_vr_view);
        if (headTrackingEnabled) {
            btnBottomVR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Assumes the host is a MovieSphereViewActivity; the cast fails for any other
                    // activity.
                    MovieSphereViewActivity activity = (MovieSphereViewActivity) getActivity();
                    activity.callChangeViewDialog();
                }
            });
        } else {
            btnBottomVR.setVisibility(View.GONE);
        }

        // Defaults to repeating when nothing is stored; setRepeating writes the same key.
        boolean repeat = prefs.getBoolean("SHARED_PREFERENCE_KEY_MOVIE_REPEATING", true);

        movie.setLooping(repeat);
        // Checked before initPanel attaches the toggle listener, so restoring the state does not
        // write the preference back.
        repeatButton.setChecked(repeat);

        // Starts with the pause button showing.
        enablePauseButton();

        // Needs the views found above, so it runs last.
        initPanel();

        return view;
    }

    @Override
    public void onStart() {
        LOG.d("onStart");
        super.onStart();

        // panel is null when onCreateView had no movie and made no view.
        if (panel != null && !getHolder().isMovieControllerVisibleInitially()) {
            panel.setVisibility(View.INVISIBLE);
        }
    }

    //--- Private Static Methods ---------------------------------------------------------------//

    private static ImageButton findImageButton(View parent, int viewId) {
        return (ImageButton) parent.findViewById(viewId);
    }

    //--- Public Methods -----------------------------------------------------------------------//

    /**
     * Rebuild a movie-player.
     *
     * @throws java.io.IOException if rebuilding fails
     */
    public void rebuildMovie() throws IOException {
        movie.rebuild();
    }

    /**
     * Restart the controller.
     *
     * @throws IOException if rebuilding fails
     */
    public void onRestart() throws IOException {
        movie.rebuild();
        initPanel();
    }

    /**
     * Set the controller bottom position.
     *
     * @param bottom the bottom position
     */
    public void setBottomY(int bottom) {
        if (panel != null) {
            // Aligns the panel's bottom edge to the given y: bottom 1800 with height 200 puts the
            // top at 1600. Before layout the height may still be 0.
            panel.setY(bottom - panel.getHeight());
        }
    }

    /**
     * Get the control panel.
     *
     * @return the panel holding the controls, null before the view is created
     */
    public LinearLayout getControllerPanel() {
        return panel;
    }

    /**
     * Show the controller.
     */
    public void show() {
        // A running slide is cancelled first so only one animator moves the panel.
        if (isAnimating()) {
            LOG.d("Now animating. Cancel it.");
            animation.cancel();
        }
        animation = SlideAnimation.In.slideUp(panel);
    }

    /**
     * Hide the controller.
     */
    public void hide() {
        if (isAnimating()) {
            LOG.d("Now animating. Cancel it.");
            animation.cancel();
        }
        animation = SlideAnimation.Out.slideDown(panel);
    }

    public void changeViewMode(SplitPattern mode) {
        // The reset sight button is enabled only for FullScreen and TwoPane; every other pattern
        // disables it.
        if (mode.equals(SplitPattern.FullScreen) || mode.equals(SplitPattern.TwoPane)) {
            resetSightButton.setEnabled(true);
        } else {
            resetSightButton.setEnabled(false);
        }
    }

    /**
     * Play a movie.
     */
    public void play() {
        // Ignored until the player is prepared; the button swap happens only then.
        if (movie.isPrepared()) {
            enablePauseButton();
            completed = false;
            movie.start();
        }
    }

    /**
     * Pause a movie.
     */
    public void pause() {
        if (movie.isPrepared()) {
            enablePlayButton();
            movie.pause();
        }
    }

    /**
     * Update the controller position and time.
     */
    public void updatePanel() {
        // After completion the seek bar stays where the completion listener put it, at the
        // duration.
        if (!completed) {
            setPositionSeekerPos(movie.getCurrentPosition());
        }
    }

    //--- Runnable Overrides -------------------------------------------------------------------//

    @Override
    public void run() {
        updatePanel();
    }

    //--- Private Methods ---------------------------------------------------------------------//

    /**
     * Initialize the controller.
     */
    private void initPanel() {

        // Before preparation the duration may be 0, which disables the seek bar; the prepared
        // listener below sets it again.
        setDuration(movie.getDuration());
        setPositionSeekerPos(movie.getCurrentPosition());

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
            }
        });

        positionSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Whether playback was running when the drag began, so releasing resumes only in that
            // case.
            private boolean played;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds because setDuration made the duration the maximum;
                // only user moves on a prepared player with no seek pending start a seekTo.
                if (fromUser && !seeking && movie.isPrepared()) {
                    seeking = true;
                    movie.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                played = movie.isPlaying();
                // Playback pauses during the drag; completed is cleared so updatePanel tracks the
                // player again.
                pause();
                completed = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (played)
                    play();
            }

        });

        repeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setRepeating(isChecked);
            }
        });

        movie.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // When not paused and looping, completion restarts from 0 and then the UI thread
                // runs a RestartEnforcer that calls start again from a background task. Otherwise
                // the play button shows, the seek bar is pinned to the duration and completed is
                // set.
                if (!movie.isPaused() && movie.isLooping()) {
                    // Completion reported while looping: restart the movie explicitly.
                    LOG.d("onCompletion() was called but isLooping() returned true. Restart the movie.");
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new RestartEnforcer(mediaPlayer));
                } else {
                    enablePlayButton();
                    LOG.cv("Finished pos: %d/%d", mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                    setPositionSeekerPos(mediaPlayer.getDuration());
                    completed = true;
                }
            }
        });

        movie.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                // The bar jumps to the position actually reached, then seeking is cleared to allow
                // the next user seek.
                setPositionSeekerPos(mediaPlayer.getCurrentPosition());
                seeking = false;
            }
        });

        movie.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The real duration is known only now; a positive value enables the seek bar.
                int duration = movie.getDuration();
                LOG.d("Duration: " + duration);
                setDuration(duration);
            }
        });
    }

    /**
     * Starts the player again from a background task.
     */
    private static class RestartEnforcer extends AsyncTask<Void, Void, Void> implements Runnable {

        private final MediaPlayer player;

        /**
         * Constructor.
         *
         * @param mediaPlayer the player
         */
        public RestartEnforcer(MediaPlayer mediaPlayer) {
            player = mediaPlayer;
        }

        // Runnable

        @Override
        public void run() {
            execute();
        }

        // AsyncTask

        @Override
        protected Void doInBackground(Void... params) {
            player.start();
            return null;
        }
    }

    /** Show the play button and hide the pause button. */
    private void enablePlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    /** Show the pause button and hide the play button. */
    private void enablePauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /** Check if currently animating or not. */
    private boolean isAnimating() {
        return animation != null && animation.isRunning();
    }

    /** Set time duration of the movie. */
    private void setDuration(int duration) {
        // A zero or negative duration disables the seek bar and leaves the duration text as it
        // was.
        if (duration > 0) {
            positionSeeker.setEnabled(true);
            positionSeeker.setMax(duration);
            setTimeText(duration, durationText);
        } else {
            positionSeeker.setEnabled(false);
        }
    }

    /** Set current play position of the movie. */
    private void setPositionSeekerPos(int pos) {
        // The bar is updated at once; the text goes through setTimeText and is skipped if the
        // fragment has no activity.
        positionSeeker.setProgress(pos);
        setTimeText(pos, positionText);
    }

    /** Set repeating option. */
    private void setRepeating(boolean checked) {
        movie.setLooping(checked);
        SharedPreferences.Editor sp = prefs.edit();
        sp.putBoolean("SHARED_PREFERENCE_KEY_MOVIE_REPEATING", checked);
        sp.apply();
    }

    /** Set mm:ss time text. */
    private void setTimeText(final int time, final TextView textView) {
        Activity activity = getActivity();
        // With no activity the text is not updated.
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int min = 0;
                int sec = 0;
                // Milliseconds to minutes and seconds: 125000 gives 2 and 5. Minutes do not wrap,
                // so 3725000 gives 62 and 5; zero or negative shows 0 and 0.
                if (time > 0) {
                    min = time / 60000;
                    sec = (time / 1000) % 60;
                }
                String str = String.format(getResources().getString(R.string.moviesphere_time_format), min, sec);
                textView.setText(str);
            }
        });
    }

    /** Get the Holder. */
    private Holder getHolder() {
        return (Holder) getActivity();
    }
}
