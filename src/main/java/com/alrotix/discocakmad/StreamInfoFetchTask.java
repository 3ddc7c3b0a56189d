package com.alrotix.discocakmad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page /7.html of the Shoutcast server that serves a live stream. Its body
 * is "current listeners,status,peak,max,unique listeners,bitrate,song title". A server that does
 * not answer, or answers with another page, gives null.
 */
public class StreamInfoFetchTask extends CancellableTask<String, StreamMetadata> {

    public interface Listener {
        void onComplete(StreamMetadata metadata);

        void onCancelled();
    }

    /**
     * Package-visible so that StreamUrlCheckTask uses the same 15-second limits.
     */
    static final int TIMEOUT_MS = 15000;
    // The page is a single short line; a server that sends the stream instead is not read on.
    private static final int MAX_PAGE_BYTES = 8192;

    private final Listener listener;

    public StreamInfoFetchTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * params[0] is the stream's URL. A malformed URL is an IOException too, so it also gives null.
     */
    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Keeps the scheme, host and port of the stream and replaces only the path. A port of
            // -1 means the scheme's default.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast serves the page only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 gives null, without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readPage(connection.getInputStream()));
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each read, so the page can reach 8191 + 1024 = 9215
            // bytes.
            while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }
        return page.toString("UTF-8");
    }

    private static StreamMetadata parse(String page) {
        // Tags are removed first, so "<body>3,1,9,50,20,128,Song</body>" becomes
        // "3,1,9,50,20,128,Song".
        String text = page.replaceAll("<[^>]*>", "").trim();
        // At most seven fields: the song title, last, may itself hold commas.
        String[] fields = text.split(",", 7);
        // A page with fewer than seven fields is taken as some other page.
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            // A single field that is not a number gives null, never partly filled figures.
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // result is null whenever the page could not be fetched or parsed.
        listener.onComplete(result);
    }

    @Override
    protected void onCancelled(StreamMetadata result) {
        listener.onCancelled();
    }
}
