package com.alrotix.discocakmad;

/** A Shoutcast server's figures for a live stream, as its statistics page gives them. */
public class StreamMetadata {

    /**
     * Shared by every caller of empty(), so its fields must never be set.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** The song now playing. */
    String songTitle = "";

    /** The one instance that stands for no figures; the screen compares with it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Empty until parse fills in the title.
     */
    public String getDescription() {
        return songTitle;
    }
}
