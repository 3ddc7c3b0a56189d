/*
 * Holds a track's URL, texts and kind, and classifies the URL: http or https is remote, a
 * non-empty relative path is a bundled asset. Equality covers every field while the hash uses the
 * URL alone, and the item crosses a Parcel field by field in a fixed order.
 */
package com.alrotix.discocakmad;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** The kinds of track that the track-types array names. */
    public enum Type {
        FILE,
        STREAM,
        SHOUTCAST;

        public boolean isLiveStream() {
            // Both STREAM and SHOUTCAST count as live; only FILE does not.
            return this != FILE;
        }
    }

    /**
     * empty() returns this one shared instance on every call rather than a new item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A relative path: the file is bundled in the app's assets. */
    public boolean isAsset() {
        return (url != null) && (url.length() > 0) && !isRemote() && !url.startsWith("/");
    }

    public boolean isShoutcast() {
        return type == Type.SHOUTCAST;
    }

    /** The URL without surrounding spaces or a trailing slash, so two spellings compare equal. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(description, other.description)
            && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(year, other.year) && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Hashing the URL alone agrees with equals, since items that are equal have equal URLs.
        return (url != null) ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is stored by name, so it must not be null here, and createFromParcel reads the
        // fields back in this same order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set after the other strings, because it was written
            // last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that no constant has.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
