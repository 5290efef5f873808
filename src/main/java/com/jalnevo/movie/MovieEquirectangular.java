/*
 * Wraps one MediaPlayer so an equirectangular movie can be prepared, played, released and rebuilt,
 * while its playback position and autoplay flag survive the rebuild. The status field tracks the
 * player's lifecycle and gates start, pause, seek and duration queries so they only run in states
 * where they apply. newInstance builds the player and prepares it, and PrimeRenderer later
 * supplies the output Surface through setSurface. A URI in the app_scheme resource gets no player
 * until resolveMovie swaps in a real source and rebuild is called. release keeps the position and
 * whether the movie was playing, and onPrepared seeks back there and restarts if so.
 */
package com.jalnevo.movie;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import com.jalnevo.R;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages to play an equirectangular movie.
 */
public class MovieEquirectangular implements OnPreparedListener, OnErrorListener, OnInfoListener {

    private static final Logger LOG = new Logger("MovieEquirectangular");

    /**
     * Extra codes that have no MediaPlayer constant here; they are used only as keys of
     * MEDIAPLAYER_MESSAGES.
     */
    private static final int MEDIA_PLAYER_MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_MALFORMED = -1007;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_UNSUPPORTED = -1010;
    private static final int MEDIA_PLAYER_MEDIA_ERROR_TIMED_OUT = -110;
    private static final int MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * Maps MediaPlayer what/extra codes to short labels for toMessage; unknown codes fall back to
     * the raw number there.
     */
    private static final Map<Integer, String> MEDIAPLAYER_MESSAGES;
    static {
        @SuppressLint("UseSparseArrays")
        Map<Integer, String> mm = new HashMap<Integer, String>();
        /* 100 */    mm.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED,                "Server died");
        /* 200 */    mm.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "Not valid for progressive");
        /*   1 */    mm.put(MediaPlayer.MEDIA_ERROR_UNKNOWN,                    "UNKNOWN");
        /* 700 */    mm.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING,         "Video track lagging");
        /* 701 */    mm.put(MediaPlayer.MEDIA_INFO_BUFFERING_START,             "Buffering start");
        /* 702 */    mm.put(MediaPlayer.MEDIA_INFO_BUFFERING_END,               "Buffering end");
        /* 800 */    mm.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING,            "Bad interleaving");
        /* 801 */    mm.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE,                "Not seekable");
        /* 802 */    mm.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE,             "Metadata update");
        /*-110 */    mm.put(MEDIA_PLAYER_MEDIA_ERROR_TIMED_OUT,                 "Timeout");
        /*3   */    mm.put(MEDIA_PLAYER_MEDIA_INFO_VIDEO_RENDERING_START,      "Rendering start");
        /*-1004*/   mm.put(MEDIA_PLAYER_MEDIA_ERROR_IO,                        "IO");
        /*-1007*/   mm.put(MEDIA_PLAYER_MEDIA_ERROR_MALFORMED,                 "Malformed");
        /*-1010*/   mm.put(MEDIA_PLAYER_MEDIA_ERROR_UNSUPPORTED,               "Unsupported");
        // Invalid messages:
        /*0 */      mm.put(0, "");
        // Read-only so the shared static table cannot be changed after class init.
        MEDIAPLAYER_MESSAGES = Collections.unmodifiableMap(mm);
    }

    /**
     * URI schemes for local sources, which prepare() loads synchronously; any other scheme goes
     * through prepareAsync.
     */
    private static final Set<String> LOCAL_SCHEMES;
    static {
        Set<String> localSchemes = new HashSet<String>();
        localSchemes.add("content");
        localSchemes.add("file");
        LOCAL_SCHEMES = Collections.unmodifiableSet(localSchemes);
    }

    /**
     * Lifecycle states; play means start, seekTo and getDuration may be called, pause means pause
     * may be called.
     */
    private enum PlayerStatus {
        Null(false, false),
        Initialized(false, false),
        Preparing(false, false),
        Prepared(true, false),
        Started(true, true),
        Paused(true, true),
        Stopped(false, false),
        Error(false, false)
        ;

        private final boolean play;
        private final boolean pause;

        PlayerStatus(boolean play, boolean pause) {
            this.play = play;
            this.pause = pause;
        }

        public boolean canPause() {
            return pause;
        }

        public boolean canPlay() {
            return play;
        }

        /**
         * Only a Stopped player may be prepared again in place; rebuild relies on this when a
         * player already exists.
         */
        public boolean canPrepare() {
            return Stopped == this;
        }
    }

    /**
     * Restored by onPrepared; release overwrites both from the old player so a rebuilt player
     * resumes where it was.
     */
    private boolean autoplay = true;
    private int position = 0;
    private PlayerStatus status = PlayerStatus.Null;
    /**
     * Guards the swap of player and status in rebuild and release.
     */
    private final Object playerLock = new Object();

    private final Context context;
    private Uri movieFile;
    private MediaPlayer player;
    private OnPreparedListener preparedListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnInfoListener infoListener;
    private boolean looping;
    private ProgressDialog loadingIndicator;
    /**
     * False until a Surface is attached to the current player; reset by setPlayer whenever the
     * player changes.
     */
    private boolean surfacePrepared;

    /**
     * Builds and prepares in one call; if prepare throws, the half-built player is released before
     * the exception is passed on.
     */
    public static MovieEquirectangular newInstance(Context context, Uri movieFile) throws IOException {
        MovieEquirectangular movie = new MovieEquirectangular(context, movieFile);
        try {
            return movie.prepare();
        } catch (IOException e) {
            movie.release();
            throw e;
        }
    }

    /**
     * newPlayer runs before any field is set, so a bad URI throws without leaving a partly built
     * object.
     */
    private MovieEquirectangular(Context context, Uri movieFile) throws IOException {
        MediaPlayer mp = newPlayer(context, movieFile);
        this.context = context;
        this.movieFile = movieFile;
        this.player = mp;
    }

    /**
     * Without a player, as for an unresolved URI, the surface is dropped and surfacePrepared stays
     * false.
     */
    public void setSurface(Surface surface) {
        final MediaPlayer player = getPlayer();
        if (player != null) {
            player.setSurface(surface);
            this.surfacePrepared = true;
        }
    }

    /**
     * A movie counts as equirectangular when width is exactly twice height, e.g. 3840x1920;
     * unresolved movies pass, since no size is known yet.
     */
    public boolean isValid() {
        final MediaPlayer player = getPlayer();
        return isUnresolved()
                || (player != null)
                && (player.getVideoWidth() == player.getVideoHeight() * 2);
    }

    /**
     * True while a player exists but has no Surface; PrimeRenderer checks this every frame and
     * hands over a new Surface until it turns false.
     */
    public boolean isSurfacePreparing() {
        final MediaPlayer player = getPlayer();
        return !this.surfacePrepared && player != null;
    }

    public boolean isUnresolved() {
        return context.getString(R.string.app_scheme).equals(movieFile.getScheme());
    }

    /**
     * Replaces movieFile with the source returned for its path; the player is not touched, so
     * rebuild is needed afterwards to play it.
     */
    public void resolveMovie() throws ThetaApiException {
        final Uri movie = this.movieFile;
        LOG.i("Resolve a movie file for " + movie);
        this.movieFile = Uri.parse(ThetaApiConnector.getSharedMovieSource(movie.getPath()));
        LOG.i("Resolved a movie file for " + movie + " : " + this.movieFile);
    }

    /**
     * True in Prepared, Started and Paused.
     */
    public boolean isPrepared() {
        return this.status.canPlay();
    }

    public boolean isPaused() {
        return this.status == PlayerStatus.Paused;
    }

    public boolean isLooping() {
        return this.looping;
    }

    /**
     * The flag is stored even when no player exists, so onPrepared can apply it to a later player.
     */
    public void setLooping(boolean looping) {
        setLoopingOfPlayer(looping);
        this.looping = looping;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    /**
     * Stored so prepare can set it on players created by rebuild, and applied now to the current
     * one.
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
        final MediaPlayer player = getPlayer();
        if (player != null) {
            player.setOnSeekCompleteListener(listener);
        }
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
        final MediaPlayer player = getPlayer();
        if (player != null) {
            player.setOnCompletionListener(listener);
        }
    }

    /**
     * Consulted by onError; it is not set on the MediaPlayer itself.
     */
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public Uri getMovieFile() {
        return this.movieFile;
    }

    /**
     * Does nothing unless the player is prepared; onPrepared sets Prepared before calling this,
     * which is what makes autoplay work.
     */
    public void start() {
        if (status.canPlay()) {
            player.start();
            this.status = PlayerStatus.Started;
        }
    }

    public void pause() throws IllegalStateException {
        if (status.canPause()) {
            player.pause();
            this.status = PlayerStatus.Paused;
        }
    }

    public void seekTo(int msec) {
        if (status.canPlay()) {
            player.seekTo(msec);
        }
    }

    /**
     * Recreates a released player, or reprepares one in the Stopped state, showing the loading
     * indicator until onPrepared dismisses it. With the app scheme newPlayer returns null, so
     * status stays Null and prepare does nothing.
     */
    public void rebuild() throws IOException {
        LOG.d("rebuild()");
        boolean inInitialized;
        synchronized (playerLock) {
            if (this.player == null) {
                setPlayer(newPlayer(this.context, this.movieFile));
                inInitialized = true;
            } else {
                inInitialized = this.status.canPrepare();
            }
        }
        if (inInitialized) {
            if (loadingIndicator != null && !loadingIndicator.isShowing()) {
                loadingIndicator.show();
            }
            prepare();
        }
    }

    /**
     * Detaches the player under the lock first, so concurrent getters see null, and only then
     * reads its position and releases it outside the lock.
     */
    public void release() {
        LOG.d("release()");
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        MediaPlayer mp;
        boolean savesPosition;
        synchronized (playerLock) {
            mp = this.player;
            // Position and autoplay are kept only if the player was prepared; a player still
            // preparing would report no useful position.
            savesPosition = this.status.canPlay();
            setPlayer(null);
        }
        if (mp != null) {
            if (savesPosition) {
                position = mp.getCurrentPosition();
                autoplay = mp.isPlaying();
            }
            mp.release();
        }
    }

    public int getCurrentPosition() {
        final MediaPlayer player = getPlayer();
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * -1 signals that no duration is known because the player is not prepared.
     */
    public int getDuration() {
        return status.canPlay() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        final MediaPlayer player = getPlayer();
        return player != null && player.isPlaying();
    }

    /**
     * If the movie is already prepared, onPrepared will not fire again, so the new indicator is
     * dismissed at once.
     */
    public void setLoadingIndicator(ProgressDialog loadingIndicator) {
        if (status.canPlay() && loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        this.loadingIndicator = loadingIndicator;
    }

    /**
     * Any error moves status to Error, which blocks start, pause and seek until a rebuild. Returns
     * true when no listener is set, marking the error as handled for MediaPlayer.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOG.w("Error happened: " + toMessage(what, extra));
        this.status = PlayerStatus.Error;
        return errorListener == null || errorListener.onError(mp, what, extra);
    }

    /**
     * Logs and forwards to infoListener, returning true when none is set.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LOG.i("Info received: " + toMessage(what, extra));
        return infoListener == null || infoListener.onInfo(mp, what, extra);
    }

    /**
     * Runs when preparation completes; status must become Prepared before start is called, or
     * start would be skipped.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        LOG.d("Movie is prepared.");
        this.status = PlayerStatus.Prepared;
        // Position is 0 for a first preparation and the value kept by release after a rebuild.
        mp.seekTo(position);
        setLoopingOfPlayer(looping);
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
        if (autoplay) {
            start();
        }
    }

    /**
     * On SDK level LOLLIPOP_MR1 the flag is never passed to the player; the field in setLooping
     * still records it.
     */
    private void setLoopingOfPlayer(boolean looping) {
        if (player == null) {
            return;
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
            player.setLooping(looping);
        }
    }

    private static MediaPlayer newPlayer(Context context, Uri movieFile) throws IOException {
        if (movieFile == null) {
            // A null URI fails with IOException, the same type as a bad data source, so callers
            // handle both alike.
            throw LOG.d("No URI specified.", new IOException("No movie file."));
        }
        final MediaPlayer mp;
        // Unresolved movies get a null player here; callers treat null as "nothing to play yet".
        if (context.getString(R.string.app_scheme).equals(movieFile.getScheme())) {
            mp = null;
        } else {
            mp = new MediaPlayer();
            try {
                mp.setDataSource(context, movieFile);
            } catch (IOException e) {
                // Releases the native player when setDataSource fails, then rethrows.
                mp.release();
                throw e;
            }
            initializePlayer(mp);
        }
        return mp;
    }

    /**
     * Installs logging listeners; prepare replaces the seek and completion ones when the caller
     * has set their own.
     */
    private static void initializePlayer(MediaPlayer player) {
        LOG.d("Initialize MediaPlayer " + player.hashCode());
        final DefaultListener listener = new DefaultListener();
        player.setOnBufferingUpdateListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnVideoSizeChangedListener(listener);
        player.setOnSeekCompleteListener(listener);
    }

    /**
     * Labels both codes from the table, e.g. (MEDIA_ERROR_UNKNOWN, MEDIA_PLAYER_MEDIA_ERROR_IO)
     * gives "UNKNOWN, IO", and unmapped (5, 7) gives "what: 5, extra: 7".
     */
    private static String toMessage(int what, int extra) {
        String w = MEDIAPLAYER_MESSAGES.get(what);
        if (w == null) w = "what: " + what;
        String ex = MEDIAPLAYER_MESSAGES.get(extra);
        if (ex == null) ex = "extra: " + extra;
        return w + ", " + ex;
    }

    /**
     * Wires this object's callbacks and any stored caller listeners onto the current player before
     * preparing it; a null player leaves everything unchanged.
     */
    private MovieEquirectangular prepare() throws IOException {
        final MediaPlayer player = getPlayer();
        if (player != null) {
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            if (seekCompleteListener != null) {
                player.setOnSeekCompleteListener(seekCompleteListener);
            }
            if (completionListener != null) {
                player.setOnCompletionListener(completionListener);
            }
            if (LOCAL_SCHEMES.contains(movieFile.getScheme())) {
                player.prepare();
                LOG.d("#prepare " + movieFile);
            } else {
                LOG.d("#prepareAsync " + movieFile);
                // Set before prepareAsync so status reads Preparing until onPrepared or onError
                // changes it.
                this.status = PlayerStatus.Preparing;
                player.prepareAsync();
            }
        }
        return this;
    }

    private MediaPlayer getPlayer() {
        return this.player;
    }

    /**
     * Every player swap resets status to Initialized, or to Null for no player, and clears
     * surfacePrepared so the renderer supplies a Surface again.
     */
    private void setPlayer(MediaPlayer mp) {
        this.status = mp != null ? PlayerStatus.Initialized : PlayerStatus.Null;
        this.surfacePrepared = false;
        this.player = mp;
    }

    /**
     * Logging-only listeners attached to each new player.
     */
    private static class DefaultListener implements
            OnBufferingUpdateListener,
            OnCompletionListener,
            OnVideoSizeChangedListener,
            OnSeekCompleteListener {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            LOG.d("Buffer updated: " + percent);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            LOG.d("Complete!");
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            LOG.d("Video size changed " + width + "x" + height);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            LOG.d("Seek complete");
        }

    }

}
