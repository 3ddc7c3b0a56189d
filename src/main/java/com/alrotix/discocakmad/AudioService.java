/*
 * Plays a playlist's tracks through one MediaPlayer at a time, driven by intents to onStartCommand
 * and by calls from bound screens, and reports each change as a local broadcast. A PLAY for a list
 * it does not hold records the wanted list id and track and fires the intent that loads it; the
 * loaded list comes back through the static instance to handOver, which posts it to the main
 * thread and plays it only if it is still awaited. load picks an asset, a downloaded file or the
 * URL and prepares asynchronously, then onPrepared, onCompletion and onError move the state, which
 * setState mirrors into the playlist and broadcasts.
 */
package com.alrotix.discocakmad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it and send it intents; it
 * tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each constant's name goes out as the STATE extra of STATE_CHANGED, so renaming one changes
     * what receivers see.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.alrotix.discocakmad.audio.action.";
    private static final String EXTRA_PREFIX = "com.alrotix.discocakmad.extra.";
    private static final String BROADCAST_PREFIX = "com.alrotix.discocakmad.broadcast.";
    /**
     * onStartCommand treats this action and START_PLAYBACK alike.
     */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    /** The cache file the screen keeps downloads in. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the playlist manager hands loaded lists to. */
    private static volatile AudioService instance;

    /** The index of the held list; the service holds one list, at 0. */
    public int playlistIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText;
    /**
     * The list id a PLAY request waits for; null while nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * The track that waiting request wants played; -1 when none waits.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so hand-overs made on other threads run where the player is
     * driven.
     */
    private Handler handler;

    /**
     * These action names are what onStartCommand compares against, each being ACTION_PREFIX plus a
     * fixed word.
     */
    public String getStartAction() {
        return ACTION_PREFIX + "START_PLAYBACK";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Read by handOver and cleared in onDestroy only while it still points at this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this same service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) || getStartAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // With list "a" held, a PLAY naming "b" waits for "b" to load; a PLAY naming "a", or
            // naming no list, plays at once from the held list.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Another list: the playlist manager loads it and hands it over, then it plays.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the request still waits, and any later hand-over of that
                // list id can satisfy it.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // Clearing the id drops the request; the stale track index is not
                        // consulted while the id is null.
                        pendingPlaylistId = null;
                    }
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action)) {
            // Moves back and loads the new current track whatever the player's state, so a paused
            // track starts again from its beginning.
            if ((playlist != null) && (playlist.size() > 0)) {
                playlist.previous();
                load(playlist.getCurrentItem());
            }
        }
        else if (getNextAction().equals(action)) {
            // The new current track is loaded only when advance reports a move; otherwise the
            // player is left as it was, unlike at the end of a track, where it stops.
            if ((playlist != null) && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
                load(playlist.getCurrentItem());
            }
        }
        // The system does not recreate the service with a redelivered intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Lists that are loaded and lists that are expanded both take the same hand-over path.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** Called on the playlist manager's thread; the list is taken on the main thread. */
    private static void handOver(final Playlist p) {
        final AudioService service = instance;
        if ((service != null) && (p != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a list that a PLAY request waits for, and that holds its track, is played.
                    if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(p.id)
                        && p.canSelect(service.pendingTrackIndex)) {
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.pendingTrackIndex = -1;
                        service.setPlaylist(p);
                        service.play(index);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // With autoPlay on, the list's own current track starts as soon as the list is set.
        if (autoPlay && (p != null)) {
            play(p.getCurrentIndex());
        }
    }

    /** Whether a list handed over starts playing its current track at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded once it is prepared: while it plays or is paused. */
    public boolean isTrackLoaded() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    /** True while a remote track plays from its URL rather than from a file. */
    public boolean isStreaming() {
        // The flag is reset only by load and stop, so it is combined with the state to read false
        // once stopped.
        return streaming && (state != PlayerState.Stopped);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Falls back to the no_track string while stopped or before any track was loaded.
        if ((state == PlayerState.Stopped) || (nowPlayingText == null)) {
            return getString(R.string.no_track);
        }
        return nowPlayingText;
    }

    /** The position in milliseconds, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // Playing and Paused are entered only on a player that load created, so the player is not
        // null behind this guard.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, or -1 when no track is loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // The broadcast carries the requested position rather than one read back from the
            // player.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, repeat reads as OFF and shuffle as SEQUENTIAL, and setting repeat does
        // nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index, or resumes it when it is the paused current track. */
    private void play(int index) {
        if ((playlist == null) || !playlist.canSelect(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs all three conditions: a paused player, the same index and an item equal
        // in every field; an index whose item has changed is loaded afresh.
        if ((state == PlayerState.Paused) && (index == playlist.getCurrentIndex())
            && item.equals(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The index is set before load so that receivers of TRACK_CHANGED see the new current
        // track.
        playlist.setCurrentIndex(index);
        load(item);
    }

    private void pause() {
        // Does nothing while Preparing or Stopped.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        streaming = false;
        // Avoids a second STATE_CHANGED broadcast when the service is already stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /** Opens the track's source: its asset, its downloaded file, or its URL. */
    private void load(AudioItem item) {
        // The old player is released first; callbacks still arriving from it fail the mp == player
        // checks.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Looked up for every track, but an asset wins over a cached file.
            String cachedPath = getCachedPath(item.url);
            if (item.isAsset()) {
                String path = item.url;
                // With folder "albums/one" and URL "a.mp3", the asset opened is
                // "albums/one/a.mp3"; a null or empty folder leaves the URL as it is.
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps what it needs, so the descriptor can be closed once
                // setDataSource returns.
                fd.close();
            }
            else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            }
            else {
                // Only an http or https URL counts as streaming; an absolute local path plays as a
                // file.
                streaming = item.isRemote();
                player.setDataSource(item.url);
            }
        }
        catch (IOException | RuntimeException e) {
            // A source that cannot be opened ends in Stopped with an ERROR broadcast, and nothing
            // is prepared.
            fail(item);
            return;
        }
        // The title is shown when it is non-empty, else the URL.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
        setState(PlayerState.Preparing);
        Intent textChanged = broadcast("NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textChanged);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        // Returns at once; onPrepared starts playback later, and onError handles a source that
        // fails to prepare.
        player.prepareAsync();
    }

    /** The downloaded file of a track, when the cache holds one. */
    static String getCachedPath(String url) {
        // With no journal registered under CACHE_FILE, no cached path is used and the track plays
        // from its URL.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if ((cache != null) && cache.hasFile(url)) {
            String path = cache.getPath(url);
            // The journal can list a file that is no longer on disk, so its existence is checked
            // before use.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced by load are ignored.
        if (mp == player) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /** At the end of a track the list moves on by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // At the end of a track the list decides the next track; when it reports no move, playback
        // stops.
        if ((playlist != null) && playlist.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK)) {
            load(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The player stops first, so the screen's stop handling does not clear the error message. */
    private void fail(AudioItem item) {
        stop();
        Intent intent = broadcast("ERROR");
        // The message names the track's title, or its URL when the title is empty, as the
        // now-playing text does.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play,
            ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the held list so that holders of the list can read it
            // too.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // This service always sends player type 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
