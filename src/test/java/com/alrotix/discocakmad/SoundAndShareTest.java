/*
 * Tests that the track list's context menu and the options menu set ringtone, notification and
 * alarm sounds, share track text and show the playing-track message. Each test picks a menu item
 * on a list row through Host. It then replays what the system would do: the write-settings screen
 * result, the storage permission answer, or a media player that can prepare. Results are checked
 * through the local broadcasts the receiver records, the system setting, the media store row the
 * setting points to, started intents and toasts. The settings screen must return before storage is
 * requested, and storage must be granted before anything is set.
 */
package com.alrotix.discocakmad;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {

    /**
     * The receiver below records only these two actions. Tests compare the whole recorded list, so
     * one SET with no ERROR is a success and one ERROR alone is a failure.
     */
    private static final String SET = "com.alrotix.discocakmad.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.alrotix.discocakmad.SetRingtoneService.ERROR";

    private Host host;
    private Audio582159 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void launch() {
        // The copy lands in a public folder on external storage, so the storage has to look
        // mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio582159.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // A filter with a category only matches intents that carry it, and this adds the category
        // that sent intents are expected to have.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are kept in arrival order, so a repeated broadcast shows up as a
                // duplicate entry.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void ringtoneGoesThroughTheSettingsScreenThenTheStorageRequest() throws Exception {
        canWriteSettings(false);
        host.pickContextItem(row(0), Menu.FIRST);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.alrotix.discocakmad", settings.intent.getDataString());
        // Ringtone uses storage request code 1 and notification uses 2, so the settings screen has
        // its own code, 50, for its result.
        assertEquals(50, settings.requestCode);

        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage request only comes once the settings screen has returned with the right now
        // granted.
        grantStorage(1);
        assertSet(Environment.DIRECTORY_RINGTONES, toneLength(), Settings.System.RINGTONE,
            MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundIsSetOnceStorageIsGranted() throws Exception {
        canWriteSettings(true);
        host.pickContextItem(row(0), Menu.FIRST + 1);
        grantStorage(2);
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, toneLength(), Settings.System.NOTIFICATION_SOUND,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmIsSetAtOnceWithStorageAlreadyGranted() throws Exception {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.pickContextItem(row(0), Menu.FIRST + 2);
        // Storage was granted before the pick, so no permission request is made and the alarm is
        // set at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertSet(Environment.DIRECTORY_ALARMS, toneLength(), Settings.System.ALARM_ALERT,
            MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void deniedStorageSetsNothing() {
        canWriteSettings(true);
        host.pickContextItem(row(0), Menu.FIRST + 1);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // The shadow is told to deny and the screen gets a denied answer, so no permission check
        // the screen makes can disagree with that answer.
        activity.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertEquals(Collections.emptyList(), broadcasts);
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void liveStreamIsRefused() {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 2 is the radio stream. It is turned away with a toast before any service starts and
        // before any broadcast is sent.
        host.pickContextItem(row(2), Menu.FIRST);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(Collections.emptyList(), broadcasts);
    }

    @Test
    public void remoteTrackIsSetFromItsDownloadedFileOnly() throws Exception {
        // The screen's cache journal, with no downloaded file yet.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.pickContextItem(row(1), Menu.FIRST + 1);
        // With no file in the cache yet, the attempt ends in a single ERROR broadcast and leaves
        // the setting unset.
        assertEquals(Arrays.asList(ERROR), broadcasts);
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        broadcasts.clear();
        String url = item(1).url;
        // The file goes where the cache would place it for this URL, and setPath records it, so
        // the retry finds a downloaded copy.
        File file = new File(cache.createPath(url));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // 1234 zero bytes; assertSet later expects the copy to have this exact length, which shows
        // the copy came from this file.
        out.write(new byte[1234]);
        out.close();
        cache.setPath(url, file.getPath());
        host.pickContextItem(row(1), Menu.FIRST + 1);
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, 1234, Settings.System.NOTIFICATION_SOUND,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void rowShareSendsTheTrackText() {
        host.pickContextItem(row(2), Menu.FIRST + 3);
        assertEquals("Listening to Internet Radio http://uk2.internet-radio.com:8024/", sentText(activity));

        AudioItem tone = item(0);
        tone.artist = "Lab";
        tone.year = "1999";
        try {
            host.pickContextItem(row(0), Menu.FIRST + 3);
            // Artist and year are added in brackets after the title, separated by a comma.
            assertEquals("Listening to A440 tone (Lab, 1999)", sentText(activity));
        }
        finally {
            // The fields are reset even when the assertion fails, so later steps see the item with
            // no artist or year.
            tone.artist = null;
            tone.year = null;
        }
    }

    @Test
    public void optionsShareSendsNowPlayingElseCurrentTrackElseLabel() {
        // Before its list is loaded, a new screen shares its label.
        Audio582159 fresh = Robolectric.buildActivity(Audio582159.class).setup().get();
        shadowOf(fresh).clickMenuItem(R.id.share);
        assertEquals("Listening to Disco Player", sentText(fresh));

        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to A440 tone", sentText(activity));

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A duration of 2000 ms with no preparation delay lets the stream's player
                // prepare, so a track counts as loaded.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        row(2).performClick();
        host.run();
        // Once a track is loaded, share sends the playing track (here the stream) instead of the
        // first row.
        assertTrue(host.service(AudioService.class).isTrackLoaded());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Internet Radio http://uk2.internet-radio.com:8024/", sentText(activity));
    }

    @Test
    public void goToCurrentTrackShowsItsMessage() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing now", ShadowToast.getTextOfLatestToast());
    }

    /** Settings.System.canWrite follows the app op that the settings screen switches. */
    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED makes Settings.System.canWrite report false; MODE_ALLOWED makes it report
        // true, for this app's uid and package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private long toneLength() throws Exception {
        // The asset's byte count, which a correct copy of the bundled tone must match.
        return activity.getAssets().openFd("audio/tone.wav").getLength();
    }

    private View row(int index) {
        // getChildAt counts visible children, so it matches the adapter position only while the
        // list is not scrolled.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private AudioItem item(int index) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
            .getAdapter()).getItem(index);
    }

    private static String sentText(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each share must be followed by
        // exactly one call here.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Answers the storage request of that code as the system would after the user allowed it. */
    private void grantStorage(int requestCode) {
        // The last request must carry the expected code and ask for write storage alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The grant is made before the screen gets the result, so any permission check the screen
        // makes while handling it sees storage allowed.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
    }

    /** The copy is in the folder, registered as that kind of sound, and is now its default. */
    private void assertSet(String folder, long length, String setting, String kindColumn) {
        // Exactly one SET and no ERROR.
        assertEquals(Arrays.asList(SET), broadcasts);
        // The setting holds a content URI. Querying it gives the media store row of the copy.
        Uri uri = Uri.parse(Settings.System.getString(activity.getContentResolver(), setting));
        Cursor row = activity.getContentResolver().query(uri, null, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        // The copy's parent folder name shows the sound was placed in the folder for its kind.
        assertEquals(folder, copy.getParentFile().getName());
        assertEquals(length, copy.length());
        // The kind flag column (ringtone, notification or alarm) must be 1 on that row.
        assertEquals(1, row.getInt(row.getColumnIndex(kindColumn)));
        row.close();
    }
}
