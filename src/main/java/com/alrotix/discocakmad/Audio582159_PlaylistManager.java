/*
 * Loads a playlist from a file, expands it with tracks from string-array resources, and saves it
 * back, all on the IntentService's worker thread, one intent at a time. The current playlist lives
 * in a static field, so a later EXPAND or SAVE, even in a new service instance, works on what the
 * last LOAD or EXPAND produced. Each phase is written to shared preferences through setStatus, so
 * other components can poll it with readStatus and its helpers. Results go out as local
 * broadcasts. CANCEL intents are acted on in onStartCommand, on the main thread, by flagging the
 * running store or expander.
 */
package com.alrotix.discocakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio582159_PlaylistManager
    extends IntentService {
  /**
   * Actions and broadcasts use PREFIX while extras use EXTRA_PREFIX, so receivers must match on
   * these constants rather than rebuild the strings.
   */
  private static final String PREFIX = "com.alrotix.discocakmad.Audio582159.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.alrotix.discocakmad.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  public static final String PREFS_NAME = "com.alrotix.discocakmad.Audio582159.PlaylistManager";
  public static final String PREFS_STATUS = "STATUS";
  /**
   * Static, so it outlives the service instance, which an IntentService stops once its queue is
   * empty; an EXPAND started later still finds the playlist loaded earlier.
   */
  private static Playlist loadedPlaylist = null;
  //to send broadcasts
  private LocalBroadcastManager broadcastManager;
  //for cancellation
  private volatile boolean cancelled;
  private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistBuilder expander;

  public Audio582159_PlaylistManager() {
    super("Audio582159_PlaylistManager");
  }

  /**
   * Max age 0 turns off the staleness check in loadPlaylist; an intent without this extra gets the
   * 24-hour default in onHandleIntent instead.
   */
  static Intent buildLoadIntent(Context c,
                                String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, c,
                               Audio582159_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  //0: not stale
    return intent;
  }

  //execute on PlaylistManager's service thread
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;

    store = new Playlist.PlaylistStore();
    if (store != null) {
      PlaylistStatus resultStatus;
      try {
        // Taken before the read, so the read time does not add to the computed age.
        long now = System.currentTimeMillis();
        store.read(this, filename);
        if (!store.isCancelled() &&
            store.state != Playlist.PlaylistStore.LoadState.FAILED) {
          long ageMillisecs = now - store.timestamp;
          if (maxAgeMillisecs > 0L &&
              (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            return result;
          }
          result = new Playlist(store, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told only about a fresh playlist, never a stale or failed one.
          AudioService.onPlaylistLoaded(result);
        } else if (store.state == Playlist.PlaylistStore.LoadState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      } catch (FileNotFoundException err) {
        resultStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException err) {
        resultStatus = PlaylistStatus.ERROR_LOADING;
        err.printStackTrace();
      }
      // Reached only through a catch, since every path through the try returns.
      setStatus(resultStatus);
    }
    return result;
  }

  /**
   * Yields UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException for a
   * stored string that is not an enum constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(PREFS_STATUS)) {
      String statusName = sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setLoadedPlaylist(Playlist p) {
    loadedPlaylist = p;
  }

  /**
   * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error without
   * writing anything. Replacing store means onDestroy now sees the write store, not a load store.
   */
  private void savePlaylist(Playlist p,
                            String filename) {
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistStore(p);
      if (store != null) {
        try {
          store.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException err) {
          err.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the field, which is used for broadcasts, and the preference, which other components
   * poll, in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREFS_STATUS, this.status);
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent message = new Intent();
    message.setAction(BROADCAST_PLAYLIST_SAVED);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(message);
  }

  private void putStatus(String what,
                         PlaylistStatus status) {
    SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(what, status.name());
        // commit writes synchronously, so a readStatus issued right after sees the new value; this
        // blocks only the worker thread.
        ed.commit();
      }
    }
  }

  /**
   * Carries the current status name, so a receiver can tell which failure or cancellation
   * happened; the filename and ID are added only when known.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent message = new Intent();
    message.setAction(BROADCAST_ERROR);
    message.addCategory(Intent.CATEGORY_DEFAULT);
    message.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      message.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      message.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(message);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These helpers read preferences, not the field, so they need only a ContextWrapper and no bound
   * or running service.
   */
  static boolean isExpanding(ContextWrapper c) {
    return (readStatus(c) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return (status == PlaylistStatus.LOADING || status ==
                                                PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return (status == PlaylistStatus.SAVING || status ==
                                               PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, store holds the write store from savePlaylist, so its state is left alone.
    if (status != PlaylistStatus.SAVING) {
      //only needed if onStartCommand() was not executed
      if (store != null && (store.state ==
                            Playlist.PlaylistStore.LoadState.PENDING ||
                            store.state == Playlist.PlaylistStore.LoadState.RUNNING)) {
        store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.state == Playlist.PlaylistBuilder.ExpandState.PENDING || expander.state ==
                                                           Playlist.PlaylistBuilder.ExpandState.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // LOAD is marked before the filename is checked, so pollers see LOADING even for a request
      // that is rejected at once.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
        if (filename != null && !"".equals(filename)) {
          Playlist p = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation wins over any result: even a playlist that was already read is dropped
          // and reported as CANCELLED_LOADING.
          if (cancelled || (store != null && store.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (p != null) {
              loadedPlaylist = p;
              if (loadedPlaylist != null) {
                Intent message = new Intent();
                message.setAction(BROADCAST_PLAYLIST_LOADED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = p;
                message.putExtra(EXTRA_FILENAME, filename);
                message.putExtra(EXTRA_PLAYLIST_ID,
                                 loadedPlaylist.id);
                broadcastManager.sendBroadcast(message);
              }
            } else {
              // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              Intent message = new Intent();
              message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              message.addCategory(Intent.CATEGORY_DEFAULT);
              message.putExtra(EXTRA_STATUS, status.name());
              message.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(message);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistID = null;
        Playlist expanded = null;
        // Expanding needs a playlist from an earlier LOAD or EXPAND; without one the request fails
        // with ERROR_EXPANDING and no ID.
        if (loadedPlaylist != null) {
          playlistID = loadedPlaylist.id;
          // A missing extra yields 0, which is not a valid resource ID, so getStringArray would
          // throw.
          final int fileResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descrResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typeResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
          final boolean save =
              !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // The flag is never cleared, so once a CANCEL has arrived, every later EXPAND in this
          // service instance is refused.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            // An earlier expander, cancelled too, must not report the cancel a second time below.
            expander = null;
          } else {
            if (loadedPlaylist != null) {
              final Resources resources = getResources();
              if (resources != null) {
                // The builder keeps the loaded playlist's ID, name and dates and adds tracks from
                // four parallel arrays.
                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                                        loadedPlaylist.name);
                if (expander != null) {
                  final String[] files = resources.getStringArray(fileResourceID);
                  final String[] titles = resources.getStringArray(titleResourceID);
                  final String[] descriptions = resources.getStringArray(descrResourceID);
                  final String[] trackTypes = resources.getStringArray(typeResourceID);
                  expander.description = loadedPlaylist.description;
                  expander.created = loadedPlaylist.created;
                  expander.version = loadedPlaylist.version;
                  expander.modified = loadedPlaylist.modified;
                  expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Checked before the result, so a cancel that lands during expand is reported as a
          // cancellation even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is handed the expanded playlist, which a PLAY may be waiting for.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent message = new Intent();
              message.setAction(BROADCAST_PLAYLIST_EXPANDED);
              message.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the static playlist means a following SAVE writes the expanded version.
              loadedPlaylist = expanded;
              message.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcastManager.sendBroadcast(message);
            }
            if (save) {
              savePlaylist(expanded, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is currently held; if none was loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        //handled in onStartCommand()
      }
    }
  }

  /**
   * IntentService queues intents and handles them one at a time, so a CANCEL sent to
   * onHandleIntent would wait behind the very work it is meant to stop. It is acted on here at
   * delivery instead, by setting the flag and cancelling the current store and expander before
   * stopSelf.
   */
  @Override
  public int onStartCommand(Intent intent,
                            int flags,
                            int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (store != null) {
          store.state =
              Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // super still queues the intent; when it reaches onHandleIntent, a CANCEL does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
