package com.alrotix.discocakmad;

// SKELETON: to be written (track info issue)
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getDescription() {
        return "";
    }
}
