package com.alrotix.discocakmad;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a file per start, one after another, and reports each step by a local
 * broadcast. A file that is not complete is not left behind.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the last cancel for each cache file and URL. It is static because a cancel must
     * reach a download whatever instance runs it; a download requested before that time stops.
     */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    /**
     * The name is given to the worker thread, where starts are handled one at a time.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel matches a download only when both its cache file name and its URL are the same.
     */
    private static String cancelKey(Intent intent) {
        return intent.getStringExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME") + "\n"
            + intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is marked here on the main thread, because onHandleIntent would only see it after
        // the download it is meant to stop.
        if ((intent != null) && "com.alrotix.discocakmad.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without a timestamp counts from now, so it stops a download for this key
            // that was requested up to now.
            cancels.put(cancelKey(intent),
                intent.getLongExtra("com.alrotix.discocakmad.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** True, once, when a cancel has come for this download since it was requested. */
    private static boolean takeCancel(Intent intent) {
        String key = cancelKey(intent);
        Long cancelled = cancels.get(key);
        // A request without a timestamp counts as 0, so any recorded cancel for its key stops it.
        // A cancel in the same millisecond also counts.
        if ((cancelled != null) &&
            (cancelled >= intent.getLongExtra("com.alrotix.discocakmad.extra.TIMESTAMP", 0))) {
            // Removed once used, so one cancel stops at most one download.
            cancels.remove(key);
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel still reaches this queue after onStartCommand has recorded it, and has nothing
        // more to do here.
        if ("com.alrotix.discocakmad.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // handled in onStartCommand()
            return;
        }
        String fromUri = intent.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.alrotix.discocakmad.extra.TO_PATH");

        // a queued download that was cancelled is not started
        if (takeCancel(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File file = new File(toPath);
        HttpURLConnection connection = null;
        String errorMessage = null;
        boolean cancelled = false;
        // Set just before the file is opened, so a failure deletes only a file this download may
        // have created or truncated.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.alrotix.discocakmad.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // For example, "Text/HTML; charset=UTF-8" becomes "text/html". No content type gives
            // "", which is refused only if it is listed.
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.alrotix.discocakmad.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status other than 200 is an error, and no file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = getString(R.string.download_failed, fromUri);
            }
            else if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                // e.g. a server's HTML error page, which must not be kept as the track
                errorMessage = getString(R.string.download_refused_type, fromUri, mimeType);
            }
            else {
                // This is -1 when the server gives no length, and it is sent on as the total
                // unchanged.
                long total = connection.getContentLength();
                long progress = 0;
                long reported = 0;
                InputStream in = connection.getInputStream();
                writing = true;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // checked after every read, so a cancel stops a running download at once
                        if (takeCancel(intent)) {
                            // The chunk just read is dropped, and the file is deleted below.
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progress += count;
                        // progress is told every 64 KB, not every read
                        if (progress - reported >= 65536) {
                            // With full 8192-byte reads, for example, this reports once every 8
                            // reads.
                            reported = progress;
                            sendProgress(intent, progress, total);
                        }
                    }
                }
                finally {
                    // Both streams are closed before the file is kept or deleted.
                    out.close();
                    in.close();
                }
                if (!cancelled) {
                    // The final count is sent even when less than 64 KB came after the last
                    // report, so listeners see the full size.
                    sendProgress(intent, progress, total);
                }
            }
        }
        catch (IOException e) {
            // Covers a bad URL, connect and read failures, and a file that cannot be opened.
            errorMessage = getString(R.string.download_failed, fromUri);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (writing && (cancelled || (errorMessage != null))) {
            // no partial file is left
            file.delete();
        }
        // Each download sends exactly one of CANCELLED, ERROR or DOWNLOADED.
        if (cancelled) {
            broadcast(intent, "CANCELLED");
        }
        else if (errorMessage != null) {
            Intent error = reply(intent, "ERROR");
            error.putExtra("com.alrotix.discocakmad.extra.ERROR_MESSAGE", errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        else {
            Intent downloaded = reply(intent, "DOWNLOADED");
            // the service plays the track on completion when asked to
            downloaded.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY",
                intent.getBooleanExtra("com.alrotix.discocakmad.extra.AUTOPLAY", false));
            // Passed on only when given.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra("com.alrotix.discocakmad.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        }
    }

    /** A reply naming the download: its URL, its file and the cache file it was requested for. */
    private static Intent reply(Intent request, String name) {
        // For example, "PROGRESS" gives the action
        // "com.alrotix.discocakmad.FileDownloader.broadcast.PROGRESS". Receivers filter on these
        // actions.
        Intent reply = new Intent("com.alrotix.discocakmad.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.alrotix.discocakmad.extra.FROM_URI",
            request.getStringExtra("com.alrotix.discocakmad.extra.FROM_URI"));
        reply.putExtra("com.alrotix.discocakmad.extra.TO_PATH",
            request.getStringExtra("com.alrotix.discocakmad.extra.TO_PATH"));
        reply.putExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME",
            request.getStringExtra("com.alrotix.discocakmad.extra.AUDIO_CACHE_FILENAME"));
        return reply;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, name));
    }

    /**
     * The total is -1 when the length is unknown.
     */
    private void sendProgress(Intent request, long progress, long total) {
        Intent intent = reply(request, "PROGRESS");
        intent.putExtra("com.alrotix.discocakmad.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.alrotix.discocakmad.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
