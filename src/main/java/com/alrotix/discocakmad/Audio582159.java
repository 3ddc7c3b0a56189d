/*
 * An Android screen that lists the tracks of one playlist under a transport bar and passes play,
 * pause, seek, shuffle, repeat, download, share and set-as-sound requests to an audio playback
 * service and an audio cache service, mostly as intents. The playlist is either built directly
 * from four parallel string-array resources or loaded and expanded by a playlist manager service,
 * whose results come back as local broadcasts. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes all of it, so every connection callback and
 * broadcast arrives between those two calls. Once the cache service connects, CacheSyncTask
 * reconciles each track's cache state with the files on disk and with the player, and the adapter
 * is redrawn. Track details are fetched by background tasks behind a progress dialog. Shuffle and
 * repeat modes are kept in shared preferences and override whatever a loaded playlist carries.
 */
package com.alrotix.discocakmad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter calls back into this activity for row taps (onTrackSelected) and row long-presses
 * (onTrackContextMenu), and the transport bar buttons share the single onClick handler, which
 * tells them apart by view id.
 */
public class Audio582159 extends AndromoActivity
    implements AudioListAdapter.TrackSelectListener, AudioListAdapter.TrackContextMenuListener, View.OnClickListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Service that handles the cache. */
    private AudioCacheService cacheService;
    /** True if cache service is bound. */
    private boolean cacheServiceBound;
    private LoadingTask loadingTask;
    /** Connection used to bind to cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder, and the service instance is read
            // through its serviceRef. Any other binder type would make this cast throw.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Two cache files are involved: the shared persisted cache that becomes the current
            // one, and this screen's own loader file, whose entries are merged into it below.
            String cachePersisted = "audio_cache.dat";
            String cacheLoader = "Audio582159_cache.dat";

            // There are three cases. With no cache loaded yet, the persisted file is selected.
            // When a different file is current but has no name, the persisted file is selected
            // with the flag set. When another named file is current, for example "other.dat", that
            // cache is registered and saved under "other.dat" before "audio_cache.dat" becomes
            // current, so its entries are not lost by the switch.
            if (cachePersisted.length() > 0) {
                if (cacheService.cache == null) {
                    cacheService.selectCache(cachePersisted, false);
                }
                else {
                    if (!cachePersisted.equals(cacheService.currentFile)) {
                        if ((cacheService.currentFile == null) ||
                            (cacheService.currentFile.length() <= 0)) {
                            cacheService.selectCache(cachePersisted, true);
                        }
                        else {
                            // Save the existing cache in its own file before switching
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);

                            // Now switch to the persisted cache file as current cache
                            cacheService.selectCache(cachePersisted, false);
                        }
                    }
                    // else already loaded
                }
            }

            // The merge runs only when the loader file is not reported missing and is not already
            // the current cache. The cache service context starts AudioCacheLoader with extras
            // that ask it to merge the file into the current cache and then delete it.
            if ((cacheLoader.length() > 0) && !AudioCacheService.isNotFound(cacheService, cacheLoader)
                && !cacheLoader.equals(cacheService.currentFile)) {
                // Merge the loader cache into the current one in the background
                Intent cacheLoaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.alrotix.discocakmad.extra.FILENAME", cacheLoader);
                cacheLoaderIntent.putExtra("com.alrotix.discocakmad.extra.MERGE_AND_DELETE", true);
                cacheService.startService(cacheLoaderIntent);
            }

            // The rows show the cache status of their tracks from this service's cache.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((AudioListAdapter) recyclerView.getAdapter()).cache = cacheService;
            }
            // A fresh sync task runs on every connection. Its activity field has to be set before
            // execute, because doInBackground reads the playlist and both services through it.
            // onStop cancels whichever task this field holds.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio582159.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset here. The cacheService reference is kept, so code that checks
            // it for null can still reach the old instance until the next connection replaces it.
            cacheServiceBound = false;
            loadingTask = null;
        }
    };
    /** Last URL known to be bad. */
    volatile String lastFailedUrl;
    /** Playback mode read from the podcast preferences. */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder contract as the cache connection: the binder must be a ServiceBinder
            // whose serviceRef yields the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and title match the service's state before any
            // playlist handover below changes it.
            updatePlaybackUi();

            // If the service is paused on this screen's playlist, the current time starts blinking
            // to show the pause, as the Paused broadcast does later.
            if ((audioService != null) && isPlaylistActive() &&
                (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist with
                // autoplay off and its index reset to 0, so connecting never starts playback by
                // itself.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter alAdapter;
                    alAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (alAdapter != null) {
                        alAdapter.setPlaylist(p);
                    }
                }

                // A track requested through the AutoPlayTrack intent extra is played once and then
                // cleared, so a later reconnect does not start it again. The play-first request is
                // consumed in the same step.
                if (autoPlayTrack >= 0) {
                    int trackIndex = autoPlayTrack;
                    playTrack(trackIndex);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn only now because resolving the modes can
            // fall back to the service's values.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Toggles the current time display while playback is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible, so a paused
            // position flashes. It does nothing until currentTimeView has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A position of -1 means the service has none to report. The bar is then given -1 and
            // the label shows "0:00". The updater re-posts itself one second later only while the
            // service is playing, so pausing or stopping ends the loop. Once onStop nulls seekBar,
            // the next run stops too.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the cache service's STATUS_CHANGE and LOADED broadcasts, which onStart registers.
     * Both redraw the rows, because each row shows its track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache status changed or a cache was loaded: the rows show it.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            // A cache loaded after the service connected is synced too, so its queued tracks are
            // sent for download.
            if ("com.alrotix.discocakmad.AudioCache.broadcast.LOADED".equals(intent.getAction())
                && (cacheService != null)) {
                // Replacing the field leaves any earlier sync task running. onStop cancels only
                // the newest one.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio582159.this;
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the files on external storage and, when
     * the audio service is bound, with what the player is doing. It returns true whenever a record
     * was changed, so onPostExecute redraws the rows only when needed. It runs on a background
     * thread and reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio582159 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            // With no playlist or no cache service there is nothing to reconcile, and false means
            // no redraw.
            if ((currentPlaylist == null) || (activity.cacheService == null)) {
                return cacheChanged;
            }

            // A read-only mount counts as available here, because a cached file only has to exist,
            // not be written.
            String state = Environment.getExternalStorageState();
            boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

            // Queued tracks are sent for download only when this policy allows it. Otherwise they
            // stay QUEUED for a later sync.
            boolean canDownload = WifiDownloadPolicy.isAllowed();

            // With the audio service bound, the loop also fixes playing, streaming and paused
            // marks. Without it, the else branch only checks pins against files.
            if (activity.audioService != null) {
                // isPlaylist tells whether the service is playing this screen's list. When it is
                // not, an empty item stands in for the current one, and the isCurrent result is
                // only acted on together with isPlaylist.
                boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                AudioItem currentPlaying;
                if (isPlaylist) {
                    currentPlaying = activity.audioService.getCurrentItem();
                }
                else {
                    currentPlaying = AudioItem.empty();
                }

                int itemCount = activity.playlist.size();
                AudioItem item;
                String url;
                // The loop checks for cancellation before each track, so a cancel from onStop ends
                // it early.
                for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    url = item.url;

                    boolean isCurrent = false;
                    if ((currentPlaying != null) && (item.url != null) &&
                        (currentPlaying.url != null)) {
                        // Both URLs are normalized and then compared ignoring case, so two
                        // spellings of one address that differ only in letter case count as the
                        // same track.
                        isCurrent = AudioItem.normalizeUrl(item.url).
                            equalsIgnoreCase(AudioItem.normalizeUrl(currentPlaying.url));
                    }

                    if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        // A pinned record keeps its pin only while storage is readable and the
                        // cached file exists. Otherwise it is unpinned and counted as a change.
                        if (cacheItem.pinned) {
                            if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.file))) {
                                activity.cacheService.setItemPinned(url, false);
                                cacheChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (externalStorageAvailable && activity.cachedFileExists(cacheItem.file)) {
                                activity.cacheService.setItemPinned(url, true);
                            }
                            else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // A QUEUED record is sent to the cache service for download only when the
                        // policy allows it and the track is remote and not a live stream. Live
                        // streams have no end, so they cannot be saved as a file.
                        if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                activity.cacheService.requestDownload(item.url);
                            }
                            // Else ignore because live streams cannot be downloaded
                        }
                        else if ((status == CacheItem.CacheState.PLAYING) ||
                            (status == CacheItem.CacheState.STREAMING)) {
                            // A PLAYING or STREAMING mark on a track that the service is not
                            // playing now becomes STOPPED, which clears stale indicators left
                            // after playback moved elsewhere.
                            if (!isPlaylist || !isCurrent) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                    }

                    // The current track gets its mark from the player's state: STREAMING or
                    // PLAYING while it plays, PAUSED while paused. These calls do not depend on
                    // the URL being tracked by the cache.
                    if (isPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus
                                    (url, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setStatus
                                    (url, CacheItem.CacheState.PLAYING);
                            }
                            cacheChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }

                }   // For
            }
            else {
                // Without a bound audio service, only the pin-versus-file rules above are applied
                // to each tracked URL.
                int itemCount = activity.playlist.size();
                AudioItem item;
                String url;
                for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    url = item.url;

                    if (activity.cacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.pinned) {
                            if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.file))) {
                                activity.cacheService.setItemPinned(url, false);
                                cacheChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (externalStorageAvailable && activity.cachedFileExists(cacheItem.file)) {
                                activity.cacheService.setItemPinned(url, true);
                            }
                            else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            return cacheChanged;
        }   // doInBackground

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone even if it had found changes.
            if (isCancelled()) {
                return;
            }

            if (result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    public void onTrackSelected(int index) {
        // A negative index means the row no longer has a valid position, so the tap is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * The track-info dialog's scroll offset. It is saved in the bundle and reapplied when the
     * description section is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running metadata fetch, if any. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it when the fetch reports.
     */
    CancellableTask metadataTask;
    /**
     * The track whose details are being fetched. It is non-null only while the progress dialog is
     * pending, and it is saved as a parcelable so a recreated activity resumes the fetch.
     */
    AudioItem trackInfoItem;
    String infoTitle;
    /**
     * The info strings are the dialog's contents. onPrepareDialog hides any section whose string
     * is null or empty, and all of them survive recreation through the bundle.
     */
    String infoAlbum;
    String infoArtist;
    String infoDescription;
    String infoYear;
    String infoShoutcast;
    /**
     * True while the track-info dialog is meant to be open. Its OK button and cancel clear it, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        // The item id of every entry carries the track index and the group id selects the action:
        // 6 for track info, and Menu.FIRST to Menu.FIRST + 3 (1 to 4) for ringtone, notification
        // sound, alarm sound and share. onContextItemSelected decodes the same pair.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when the feature is enabled and the device reports a
        // phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
        }
    }   // onTrackContextMenu

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio582159_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array is searched in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This class's position in R.array.activity_000_classes, used for the share fallback label. It
     * stays -1 if the class is not listed.
     */
    int activityIndex = -1;
    /**
     * The sound action waiting for a permission (1 ringtone, 2 notification, 3 alarm) and its
     * track index. Both are -1 when nothing is pending and are reset together on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private Playlist playlist;
    private AudioService audioService;

    private int toolbarColor;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheSyncTask;

    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Placeholder tints until applyToolbarTheme replaces them with theme or swatch colors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true only in the connection callback. serviceStarting marks a bind that
     * was requested but has not connected yet, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu then starts it, and the flag survives recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int lastRotationIndex = -1;
    private boolean retainedForConfigChange;
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack extra, or -1. The service connection or
     * refreshPlaylistView consumes it once.
     */
    private int autoPlayTrack = -1;
    /** If true, play the first track once playlist and service are ready. */
    private boolean playFirstPending;
    /**
     * Set in onDestroy so runnables posted by showTrackInfo do nothing on a destroyed screen.
     */
    private boolean destroyed;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Request 50 comes from requestSettingsPermission's system write-settings screen. If
        // access was granted the pending sound action resumes, which next checks the storage
        // permission. If not, the pending action is dropped.
        if (request == 50) {
            boolean enabled = canWriteSettings();
            if (enabled) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    applyAsSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist, with player type 0. Before the service
            // connects, Play, Pause and Stop do nothing.
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent;
                    intent = new Intent(audioService.getStartAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.alrotix.discocakmad.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.alrotix.discocakmad.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (v.getId() == R.id.prev) {
                // While the service plays this list, Previous is sent to it as a PREV action.
                // Otherwise only the local playlist's cursor moves and the rows are redrawn so the
                // highlight follows. Without a playlist a toast explains.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (v.getId() == R.id.next) {
                // Next mirrors Previous: the service's NEXT action when it is playing this list,
                // otherwise a manual advance of the local playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (v.getId() == R.id.indicator_shuffle) {
                // The toggle goes from SEQUENTIAL to SHUFFLE. Any other resolved mode switches
                // back to SEQUENTIAL, and the toast says which.
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (v.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                // Each tap moves repeat one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onTrackContextMenu. An id of -1 belongs to some
        // other menu and goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        // Track info only records the track and opens the progress dialog. onPrepareDialog then
        // starts the right metadata fetch for it.
        if (group == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (group) {
            // Ringtone, notification and alarm follow the same steps. Where the app may not write
            // system settings (API 23 and up), the settings screen is requested with request codes
            // 1, 2 or 3 and the index remembered. Otherwise applyAsSound goes on to the storage
            // permission check.
            case Menu.FIRST:
                if (!ringtoneEnabled) {
                    return true;
                }
                if (!canWriteSettings()) {
                    requestSettingsPermission(1, index);
                    return true;
                }
                applyAsSound(1, index);
                return true;

            case Menu.FIRST + 1:
                if (!notificationEnabled) {
                    return true;
                }
                if (!canWriteSettings()) {
                    requestSettingsPermission(2, index);
                    return true;
                }
                applyAsSound(2, index);
                return true;

            case Menu.FIRST + 2:
                if (!alarmEnabled) {
                    return true;
                }
                if (!canWriteSettings()) {
                    requestSettingsPermission(3, index);
                    return true;
                }
                applyAsSound(3, index);
                return true;

            // Share sends the track's now-playing text as plain text through ACTION_SEND. A
            // missing track or playlist only shows a toast, and the menu event counts as handled
            // either way.
            case Menu.FIRST + 3: {
                if (!shareEnabled) {
                    return true;
                }
                String text = null;
                if (playlist != null) {
                    AudioItem track;
                    track = playlist.getItem(index);
                    if (track != null) {
                        text = nowPlayingText(track);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                ActivityLabels.getLabel(this, activityIndex));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
        }

        AudioItem item;
        boolean changed;

        switch (group) {
            // Group 11 plays a remote, non-live track once it is downloaded. A PLAY intent for the
            // audio service carries the index, playlist id, manager prefix, optional title, and a
            // PendingIntent that reloads the saved playlist file. It is then wrapped in its own
            // PendingIntent, which the download fires when it completes. Each PendingIntent takes
            // a fresh request code from RequestCodes, so one cannot stand in for another with an
            // equal intent.
            case 11:
                // Play the track once it has been downloaded
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                        PendingIntent onCompleteIntent;
                        int requestCode = RequestCodes.next();

                        Playlist parent = playlist;
                        String title = item.title;
                        intent = new Intent("com.alrotix.discocakmad.audio.action.PLAY", null,
                            this, AudioService.class);
                        intent.putExtra("com.alrotix.discocakmad.extra.TRACK_INDEX", index);
                        intent.putExtra("com.alrotix.discocakmad.extra.PLAYER_TYPE", 0);
                        if (parent != null) {
                            intent.putExtra("com.alrotix.discocakmad.extra.PLAYLIST_ID", parent.id);
                        }
                        intent.putExtra("com.alrotix.discocakmad.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio582159_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.alrotix.discocakmad.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio582159_PlaylistManager.buildLoadIntent
                            (this, "Audio582159_playlist.json");
                        intent.putExtra("com.alrotix.discocakmad.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        onCompleteIntent = PendingIntent.getService(this, requestCode,
                            intent, 0);
                        if (onCompleteIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            // When the cache service is bound it is called directly. Otherwise it
                            // is started with a DOWNLOAD intent carrying the URL, the autoplay
                            // flag and the completion PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, onCompleteIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.alrotix.discocakmad.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alrotix.discocakmad.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT",
                                    onCompleteIntent);
                                startService(downloadIntent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;

            // Group 12 queues a plain download without autoplay, on the same remote-and-not-live
            // rule.
            case 12:
                // Download
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item.url);
                        }
                        else {
                            intent = new Intent("com.alrotix.discocakmad.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alrotix.discocakmad.extra.FROM_URI", item.url);
                            intent.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Group 13 sends a cancel to FileDownloader only for a QUEUED or DOWNLOADING record.
            // The URL, the current time and the current cache file name tell the downloader which
            // job to stop.
            case 13:
                // Cancel a queued or running download
                if ((playlist != null) && (cacheService != null)) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        AudioCacheService service = cacheService;
                        String url = item.url;
                        if ((service.cache != null) && (url != null) && (url.length() > 0)) {
                            CacheItem.CacheState state = service.cache.getState(url);
                            if ((state == CacheItem.CacheState.QUEUED) ||
                                (state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.alrotix.discocakmad.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.alrotix.discocakmad.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.alrotix.discocakmad.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getEventAction();
                getActivityTitleForAnalytics();
                return true;

            // Group 16 pauses only when the service plays this playlist and the index can be
            // selected. The service index is reset and autoplay turned off before the PAUSE action
            // is sent.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(index)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(index)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Group 18 rewinds. For the track the service is playing from this list, it seeks to 0
            // and zeroes the cache size value stored for that URL. For any other track it only
            // zeroes that value. Rows are redrawn when either happened.
            case 18:
                // Rewind to the start
                if ((audioService != null) && (playlist != null)) {
                    changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(index)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSize(playlist.getUrl(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached file, through a DELETE intent when the cache service is
            // not bound and directly when it is.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.alrotix.discocakmad.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.alrotix.discocakmad.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCache(item.url);
                        }
                    }
                }
                return true;

            default:
                break;
        }

        return super.onContextItemSelected(menuItem);
    }   // onContextItemSelected

    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio582159_activity_title);

        // The transport bar is inflated into the stub. Passing -1 (View.NO_ID) leaves the inflated
        // root with its own layout id, which later lookups of R.id.music_controls depend on.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = ((ImageButton) findViewById(R.id.prev));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.next));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view must exist in the layout, because it is used below without a null check.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Names in the array are relative to the package. For example, the entry "Audio582159"
        // matches the class "com.alrotix.discocakmad.Audio582159", and its position becomes
        // activityIndex.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, count = classNames.length; i < count; i++) {
                if (currentClass.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean showingTrackInfoAtStartup = false;
        // After recreation the track-info state, status text and refresh flags come back. A
        // restored trackInfoItem means a fetch was under way, which counts as showing track info
        // at startup.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfoAtStartup = showingTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoAtStartup = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent requestIntent = getIntent();
        if (requestIntent != null) {
            autoPlayTrack = requestIntent.getIntExtra("AutoPlayTrack", -1);
            requestIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the playlist manager is already loading or expanding, no second request is made. A
        // fresh start only decides expandability, and the spinner is shown if an expand is
        // running.
        if (Audio582159_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio582159_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        else {
            // An expandable playlist is loaded from its saved file with a maximum age of 86400000
            // ms, which is 24 hours, or 0 when track info is being shown.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long interval;
                if (showingTrackInfo || showingTrackInfoAtStartup) {
                    interval = 0;
                }
                else {
                    interval = 86400000;
                }
                startPlaylistLoad(interval);
            }
            else {
                // A fixed playlist is built straight from the four parallel resource arrays,
                // marked EXPANDED and AUTOMATIC, with the saved shuffle and repeat modes. It is
                // then bound to the list.
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio582159/playlist_0";
                playlistBuilder.expandState = Playlist.PlaylistBuilder.ExpandState.EXPANDED;
                String[] files, titles, descriptions, types;
                Resources resources = getResources();
                files = resources.getStringArray(R.array.Audio582159_track_files);
                titles = resources.getStringArray(R.array.Audio582159_track_titles);
                descriptions = resources.getStringArray(R.array.Audio582159_track_descriptions);
                types = resources.getStringArray(R.array.Audio582159_track_types);
                playlistBuilder.setTracks(files, titles, descriptions, types);
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = resolveShuffleMode();
                playlistBuilder.shuffleMode = shuffleMode;
                playlistBuilder.repeatMode = resolveRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is inflated once per dialog and kept in trackInfoView, so
            // onPrepareDialog can refill it each time the dialog is shown. OK and cancel both
            // clear showingTrackInfo so a recreated screen does not reopen it.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                DialogInterface.OnClickListener buttonListener;
                DialogInterface.OnCancelListener cancelListener;
                AlertDialog dialog;

                buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonIndex) {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, buttonListener)
                    .setOnCancelListener(cancelListener).create();
                return dialog;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling abandons the fetch and the pending track. removeDialog discards the
                // dialog, so the next showDialog creates and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced onto the toolbar with its own icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier is
        // started now that the item exists. When the item is removed, refreshMenuItem is nulled,
        // so startRefreshing only records the request as pending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = false;
        switch (itemId) {
            // Repeat changes need a playlist to count as handled. Shuffle changes are applied even
            // without one.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share: {
                String text = "";

                // Sharing prefers the service's now-playing text, unless that text is the "no
                // track" string. For a Shoutcast item the stream URL is appended after a space, as
                // in "listening to Title" followed by the URL.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem shoutcastItem = audioService.getCurrentItem();
                    if ((shoutcastItem != null) && shoutcastItem.isShoutcast()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += shoutcastItem.url;
                    }
                }
                else if (playlist != null) {
                    // Without a loaded track in the service, the local playlist's current item is
                    // used, and the screen's label is the last fallback.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        text = nowPlayingText(track);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        ActivityLabels.getLabel(this, activityIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the expand, because the list is rebuilt when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                startPlaylistExpand();

                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }   // onOptionsItemSelected

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the scroll position is kept even if the activity is never stopped or
        // destroyed cleanly.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, Shoutcast, description) is shown with its
                // heading and divider only when its string is non-empty, and hidden entirely
                // otherwise. A missing title is replaced by a "no title" text.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView =
                            ((TextView) trackInfoView.findViewById(R.id.title_text));
                        if (textView != null) {
                            if ((infoTitle != null) && (infoTitle.length() > 0)) {
                                textView.setText(infoTitle);
                            }
                            else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading, line;
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                        if ((infoArtist != null) && (infoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                        if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                        if ((infoYear != null) && (infoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                        if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                        if ((infoDescription != null) && (infoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = ((ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview));
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out the description. Scrolling earlier would do nothing,
                                    // because the content height is not known yet.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }   // Not null
                }
                break;

            case DIALOG_PROGRESS:
                // The fetcher depends on the track. A live stream uses StreamInfoFetchTask, unless
                // its URL equals lastFailedUrl. An asset uses LocalMetadataTask on its file
                // descriptor. Anything else uses StreamUrlCheckTask. Every path ends in
                // showTrackInfo, which closes this dialog and opens the info dialog.
                if (trackInfoItem != null) {
                    AudioItem trackItem;

                    trackItem = trackInfoItem;
                    if (trackItem.type.isLiveStream()) {
                        // isNewBadUrl is false for a null URL or the last failed one. The fetch is
                        // then skipped and the dialog shows the track with empty metadata.
                        if (isNewBadUrl(trackItem.url)) {
                            trackInfoItem = trackItem;
                            final AudioItem track = trackItem;

                            StreamInfoFetchTask streamInfoForTrackTask;
                            streamInfoForTrackTask = new StreamInfoFetchTask(new
                                StreamInfoFetchTask.Listener() {
                                    @Override
                                    public void onComplete(StreamMetadata metadata) {
                                        if (metadata == null) {
                                            showTrackInfo(track, StreamMetadata.empty());
                                        }
                                        else {
                                            showTrackInfo(track, metadata);
                                        }
                                    }

                                    @Override
                                    public void onCancelled() {
                                        showTrackInfo(track, StreamMetadata.empty());
                                    }
                                });
                            metadataTask = streamInfoForTrackTask;
                            streamInfoForTrackTask.execute(new String[]{trackItem.url});
                        }
                        else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                        break;
                    }

                    trackInfoItem = trackItem;
                    final AudioItem track = trackItem;

                    CancellableTaskListener taskListener;
                    taskListener = new CancellableTaskListener() {
                        @Override
                        public void onComplete() {
                            showTrackInfo(track, StreamMetadata.empty());
                        }

                        @Override
                        public void onCancelled() {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    };

                    // An asset is opened relative to the playlist folder when there is one. For
                    // example, folder "music" and URL "a.mp3" open "music/a.mp3".
                    if (trackItem.isAsset()) {
                        LocalMetadataTask localMetadataTask;
                        localMetadataTask = new LocalMetadataTask(taskListener);
                        metadataTask = localMetadataTask;
                        try {
                            String relativePath = trackItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset tracks are opened relative to the playlist folder, when it has
                            // one. A dialog restored before the list is loaded again has none yet.
                            if ((folder != null) && !"".equals(folder)) {
                                relativePath = folder + "/" + relativePath;
                            }
                            AssetFileDescriptor assetFileDescriptor;
                            assetFileDescriptor = getAssets().openFd(relativePath);
                            localMetadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamUrlCheckTask urlCheckTask = new StreamUrlCheckTask(taskListener);
                        metadataTask = urlCheckTask;
                        urlCheckTask.execute(new String[]{trackItem.url});
                    }
                }
                else {
                    // With no track to fetch, the progress dialog is removed on a later loop turn,
                    // once this prepare call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }   // onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // The submenu entry that matches the resolved mode is checked each time the menu opens.
        // Shuffle shows as on for every mode except SEQUENTIAL.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int resolvedId = R.id.shuffle_mode_on;
                shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resolvedId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(resolvedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int resolvedId = R.id.repeat_mode_off;
                repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resolvedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resolvedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(resolvedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }   // onPrepareOptionsMenu

    @Override
    public void onRequestPermissionsResult
        (int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are those passed by applyAsSound. On a grant the remembered track
        // is set as the matching sound type. The pending pair is cleared after any result,
        // including codes handled by the superclass.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is brought up to date from the
        // manager's status: EXPANDED triggers a new expand, and SAVED loads the file if it is at
        // most 24 hours old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio582159_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                long interval;
                interval = 86400000;
                startPlaylistLoad(interval);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change. onPause clears the
        // mark again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here are those onCreate reads back. The scroll offset is taken from the
        // live view only while the info dialog is showing.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = (trackInfoView.findViewById(R.id.scrollview));
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere applies when returning here.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // serviceStarting blocks a second bind while the first has not connected yet. Each service
        // is bound with its START action and BIND_AUTO_CREATE, so the bind creates the service if
        // it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.alrotix.discocakmad.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.alrotix.discocakmad.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Like the audio service, the cache service is bound with its START action, which asks
        // nothing of it.
        if (!cacheServiceBound) {
            bindService(new Intent("com.alrotix.discocakmad.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all four, so each start-stop cycle registers them exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter;
            audioFilter = new IntentFilter("com.alrotix.discocakmad.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.alrotix.discocakmad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.alrotix.discocakmad.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.alrotix.discocakmad.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.alrotix.discocakmad.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter("com.alrotix.discocakmad.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alrotix.discocakmad.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter
                ("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter;
            cacheFilter = new IntentFilter("com.alrotix.discocakmad.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.alrotix.discocakmad.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        // The transport bar is refreshed from whatever service is already known, before the new
        // connection reports in.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio582159_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // A bind whose connection has not come in yet is unbound too. Unbinding here means
            // onServiceDisconnected is not called, so both flags are reset by hand.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart binds the cache service every time, so it is unbound even before it connects.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The cached views are forgotten, so the lazy setters and updatePlaybackUi look them up
        // again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaylist is computed before the field is replaced. It asks whether the service
                // has no playlist or holds one equivalent to the old list, which decides below
                // whether the service should follow the new one.
                boolean isPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();

                Playlist temp = Audio582159_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // The saved shuffle and repeat modes override those stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoad(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlaylistActive() &&
                        (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                startPlaylistExpand();
            }
            else if ("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded result is handled like a load, except it is not saved again here,
                // since the expand request asked the manager to save afterwards, and the spinner
                // stops.
                boolean isPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();

                Playlist temp = Audio582159_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoad(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshing();
            }
            else if ("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.alrotix.discocakmad.Audio582159.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText;
                statusText = intent.getStringExtra("com.alrotix.discocakmad.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are ignored, so another
            // screen's playback does not change this transport bar.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.alrotix.discocakmad.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.alrotix.discocakmad.extra.STATE");
                intent.getIntExtra("com.alrotix.discocakmad.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlayerState name. After
                // any state the rows are redrawn so their play marks follow.
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When playback stops, the title is blanked unless it already reads "no
                        // track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.alrotix.discocakmad.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same units the seek bar uses and is also shown
                    // as formatted time.
                    int position = intent.getIntExtra("com.alrotix.discocakmad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }

            if ("com.alrotix.discocakmad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.alrotix.discocakmad.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". A non-empty one is blanked while the service
                // is stopped and the title is not already "no track", so a stopped player shows no
                // leftover title.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            if (!"com.alrotix.discocakmad.broadcast.TRACK_CHANGED".equals(action)
                && "com.alrotix.discocakmad.broadcast.ERROR".equals(action)) {
                // An error broadcast shows its message in the title line, when there is one.
                String message = intent.getStringExtra("com.alrotix.discocakmad.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alrotix.discocakmad.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.alrotix.discocakmad.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int appBarColor) {
        // -1 means the swatch has no status bar color, so the transport bar keeps its background.
        // The app bar color is passed on, and -1 there again means theme colors.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout controls = ((LinearLayout) findViewById(R.id.music_controls));
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(appBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Setting a sound needs mounted external storage, a playlist, a valid index and a non-live
     * track, and a ringtone also needs telephony. Each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * with the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int index, int type) {
        boolean enabled;

        enabled = isExternalStorageMounted();

        if (!enabled) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
            else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.alrotix.discocakmad.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.alrotix.discocakmad.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    ringtoneIntent.putExtra("com.alrotix.discocakmad.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            }
        }
    }

    /**
     * The first call creates the adapter, giving it the cache service if one is bound yet. Later
     * calls only swap the playlist in. The saved scroll position is restored either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        AudioListAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist);
            adapter.cache = cacheService;
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // A pending autoplay starts when the service is stopped, or paused on a different
                // playlist. A service that is playing, or paused on this list, is left alone. The
                // request is cleared in every case, so it is acted on at most once.
                if (autoPlayTrack >= 0) {
                    int index = autoPlayTrack;
                    boolean songInService = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(index);
                    }
                    else if (audioService.isPaused()) {
                        if (!songInService) {
                            playTrack(index);
                        }
                    }
                    autoPlayTrack = -1;
                }
                else if (playFirstPending) {
                    boolean songInService = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else if (audioService.isPaused()) {
                        if (!songInService) {
                            playTrack(0);
                        }
                    }
                }
                else {
                    // With nothing pending this return also skips the play-first reset below,
                    // which matters only while that flag is set.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is stored first so the adapter and the service both see the chosen track
            // as current.
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // An index the adapter cannot resolve, such as one past the end, plays nothing.
        if (item == null) {
            return;
        }

        // The service receives this playlist with autoplay off and is started with its START
        // action and the track index. If the binding has dropped, the same intent binds again, and
        // updatePlaybackUi runs from the connection instead of now.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getStartAction(), null,
                this, audioService.getClass());
            serviceIntent.putExtra("com.alrotix.discocakmad.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Forgotten so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }   // playTrack

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.alrotix.discocakmad.Audio582159.PlaylistManager.action.SAVE", null,
            this, Audio582159_PlaylistManager.class);
        saveIntent.putExtra("com.alrotix.discocakmad.PlaylistManager.extra.FILENAME", "Audio582159_playlist.json");
        // The manager takes the playlist from this static slot, so it must be set before the SAVE
        // intent is started.
        Audio582159_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * An empty playlist with this screen's name, origin, modes and class is placed in the
     * manager's slot, and the four resource array ids tell it where the tracks are. The manager
     * expands into it, saves to the JSON file, and answers with PLAYLIST_EXPANDED. The spinner
     * runs until then.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.alrotix.discocakmad.Audio582159.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio582159_PlaylistManager.class);

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        Playlist.PlaylistBuilder playlistBuilder;
        playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Audio582159/playlist_0";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        shuffleMode = resolveShuffleMode();
        playlistBuilder.shuffleMode = shuffleMode;
        repeatMode = resolveRepeatMode();
        playlistBuilder.repeatMode = repeatMode;
        playlistBuilder.className = getClass().getName();
        Playlist temp = playlistBuilder.build();
        Audio582159_PlaylistManager.setLoadedPlaylist(temp);

        int filesArrayId = R.array.Audio582159_track_files;
        int titlesArrayId = R.array.Audio582159_track_titles;
        int descriptionArrayId = R.array.Audio582159_track_descriptions;
        int audioTypesId = R.array.Audio582159_track_types;

        expandIntent.putExtra
            ("com.alrotix.discocakmad.PlaylistManager.extra.FILES_RES_ID", filesArrayId);
        expandIntent.putExtra
            ("com.alrotix.discocakmad.PlaylistManager.extra.TITLES_RES_ID", titlesArrayId);
        expandIntent.putExtra
            ("com.alrotix.discocakmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionArrayId);
        expandIntent.putExtra
            ("com.alrotix.discocakmad.PlaylistManager.extra.TRACK_TYPES_RES_ID", audioTypesId);
        expandIntent.putExtra("com.alrotix.discocakmad.PlaylistManager.extra.FILENAME", "Audio582159_playlist.json");
        expandIntent.putExtra
            ("com.alrotix.discocakmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshing();
    }

    private void startPlaylistLoad(long recentTimespan) {
        Intent loadIntent = new Intent("com.alrotix.discocakmad.Audio582159.PlaylistManager.action.LOAD", null,
            this, Audio582159_PlaylistManager.class);
        loadIntent.putExtra("com.alrotix.discocakmad.PlaylistManager.extra.FILENAME", "Audio582159_playlist.json");
        // The maximum age is in milliseconds. A saved file older than that is not used.
        loadIntent.putExtra
            ("com.alrotix.discocakmad.PlaylistManager.extra.MAX_AGE_MILLISECS", recentTimespan);
        startService(loadIntent);
    }

    /** True if the service is playing this activity's playlist. */
    private boolean isPlaylistActive() {
        if ((audioService == null) || (playlist == null)) {
            return false;
        }

        return playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, so any screen that opens the same name shares these shuffle
        // and repeat settings.
        return getSharedPreferences("com.alrotix.discocakmad.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The pending pair is recorded before any dialog, because the permission result arrives later
     * in onRequestPermissionsResult, which uses the action code as its request code. With
     * WRITE_EXTERNAL_STORAGE already granted, the action runs at once and the pending pair is
     * cleared.
     */
    private void applyAsSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        boolean needRequest;
        boolean permitted;
        permitted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        needRequest = !permitted;

        if (needRequest) {
            // When the system advises a rationale, the explanation dialog comes first. Only its OK
            // button asks for the permission, and Cancel, a back-press or any other button drops
            // the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio582159.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio582159.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }   // applyAsSound

    /**
     * Explains why the app needs to write system settings. OK opens the system screen for this
     * package with request code 50, whose result arrives in onActivityResult. Cancel or dismissal
     * drops the pending action.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.alrotix.discocakmad"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button index.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null URL or one equal to lastFailedUrl, and true for any other.
     */
    private boolean isNewBadUrl(String url) {
        if ((url == null) || url.equals(lastFailedUrl)) {
            return false;
        }
        else {
            return true;
        }
    }

    private void showTrackInfo(final AudioItem trackItem,
            final StreamMetadata metadata) {
        // The fetch fields are cleared at once, so a saved state taken after this point does not
        // restart the fetch.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A fetch cancelled by onDestroy still reports; the destroyed screen shows nothing.
                    if (destroyed) {
                        return;
                    }
                    removeDialog(DIALOG_PROGRESS);

                    // With no metadata, only the track title is shown and the Shoutcast section
                    // stays empty, which hides it.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        infoTitle = trackItem.title;
                        infoShoutcast = "";
                    }
                    else {
                        // The platform line separator joins the title, the stream description and
                        // the listener statistics.
                        String br = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            infoTitle = trackItem.title + br +
                                br + metadata.getDescription();
                        }
                        else {
                            infoTitle = trackItem.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        int status = metadata.status;
                        int nameId = R.string.metadata_status_offline;
                        // A status of 0 is shown as offline and any other value as online.
                        if (status != 0) {
                            nameId = R.string.metadata_status_online;
                        }
                        String text = getString(nameId);
                        builder.append(text);
                        builder.append(br);
                        builder.append(getString(R.string.metadata_current_listeners,
                          metadata.currentListeners, metadata.totalListeners));
                        builder.append(br);
                        builder.append(getString(R.string.metadata_peak_listeners,
                          metadata.peakListeners));
                        builder.append(br);
                        builder.append(getString(R.string.metadata_max_listeners,
                          metadata.maxListeners));
                        builder.append(br);
                        builder.append(getString(R.string.metadata_bitrate,
                          metadata.bitrate));
                        infoShoutcast = builder.toString();
                    }

                    // Artist, album and year are blanked, so their sections are hidden, and the
                    // description comes from the track.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(trackItem.url);
                }
            });
        }
    }

    /** Builds the share text for a track: title, optional details and stream URL. */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isShoutcast()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    text = title;
                }
            }
            else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String getEventAction() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps whatever icon is already shown and tints it active. SEQUENTIAL and any
            // other mode show the plain shuffle icon in the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The local list is reshuffled every time shuffle is switched on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffled order when it fits the service playlist
                boolean copied = false;
                // The service playlist takes a copy of the local shuffled order when that order
                // has one entry per service item, or when the service list is empty, so both
                // follow the same sequence. For example, 5 local positions and 5 service items
                // lead to a copy. Otherwise the service playlist shuffles on its own.
                if ((playlist != null) && (playlist.order != null)
                    && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                    || (playlist.order.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.order = new ArrayList<>(playlist.order);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so resolveShuffleMode reads the new mode right
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK shows the repeat-one icon, and OFF shows the plain icon in the inactive
            // tint. The tint applied at the end decides the final color.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local playlist, the icon and the saved preference are all updated, so later
     * resolveRepeatMode calls agree with what the player does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when the service is playing this screen's playlist.
        // Another screen's playback leaves play showing here.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String file) {
        // The file name is resolved through the cache service's path. Without the service, or with
        // a null or empty name, the file counts as missing.
        return (cacheService != null) && (file != null) && (file.length() > 0)
            && new File(cacheService.getPath(file)).exists();
    }

    /** Makes the service playlist follow a freshly loaded playlist, keeping the current track. */
    private void setPlaylistFromLoad(Playlist loaded) {
        // When the current screen playlist differs field by field from the service's, and the
        // service is not playing an equivalent list, the service keeps its own playlist. When it
        // is equivalent, the currently playing item is located in the loaded list, first by
        // equality and then by URL ignoring case, and becomes the loaded list's current index. The
        // player state is copied across before the service takes the loaded list.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.origin, current.origin)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.className, current.className)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.order, current.order)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The search runs only when the service's current index is unset (-1) or no
                    // longer points at the item the player reports as current.
                    if ((index == -1) ||
                        !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (loaded.items != null) {
                                for (int i = 0, size = loaded.items.size(); i < size; i++) {
                                    if (currentItem.equals(loaded.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if ((loaded.items != null) && (url != null)) {
                                    for (int i = 0, size = loaded.items.size(); i < size; i++) {
                                        if (url.equalsIgnoreCase(loaded.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            // Reached whenever the service is bound and a list was loaded. A service with no
            // playlist takes the loaded one directly.
            audioService.setPlaylist(loaded);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * One Toast object is reused, so a quick series of mode changes replaces the message instead
     * of queueing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // With -1, the active color is the toolbar theme's text color. If the theme attribute is
        // missing, the previous active color is kept. The inactive color is the theme's disabled
        // variant of the active one, or the active color itself when there is no theme.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.themedContext(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat buttons start in the inactive tint. updateModeIndicators raises
        // them to active when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void setTotalTime(String time) {
        // The time and title views are looked up lazily and kept, so these setters do nothing
        // until the transport bar is inflated.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, because the state receiver compares
        // against it and onSaveInstanceState saves it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // The saved preference wins. It defaults to OFF, so the playlist or service fallbacks are
        // reached only if the preferences object is null. valueOf throws when an unknown name has
        // been stored.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file, separate from the shared mode file opened by
        // getPrefs.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible (-1), position 0
            // is saved. The playlist's player state and current index are stored alongside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony. Only a PHONE_TYPE_NONE answer
        // rules the ringtone out.
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinker != null) {
            // The running flag stops a second post while one is already waiting, so repeated
            // Paused broadcasts do not speed up the blinking.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time label visible, since the blink may have stopped while it
        // was hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Unlike the cache sync, this requires a read-write mount, because setting a sound writes
        // a file.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshing() {
        boolean pending;
        // Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this list, the bar is enabled and sized to the track
            // duration, and the title is filled in when it is missing or reads "no track".
            // Position and total time show "0:00" for -1 values, and the one-second updater starts
            // if playback is running.
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A drag moves playback only while this list is the active one, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no active playback of this list, the transport bar is reset to its idle state
            // and the rows are redrawn to clear their play marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
