/*
 * Describes one playable track and its source kind, with helpers to compare tracks and to pass
 * items between components as Parcelables. equals compares every field, while isSame compares only
 * normalized uris, so two items with different titles can still be the same track. Only an http or
 * https uri counts as remote, and only a remote item that is not a live stream is downloadable.
 */
package com.calrovio.narutokonohafreeringtone;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. A bundled track's uri is its file name in the assets. */
public class AudioItem implements Parcelable {
    /** ASSET is bundled with the app, FILE is a remote file, LIVE_STREAM a radio stream. */
    public enum Type {
        ASSET,
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this one shared object every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Trims the uri and drops a trailing slash; null gives "". */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /** Two items are the same track when their normalized uris match, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and a non-null item never do.
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // When the uri is remote, type must not be null or this throws NullPointerException.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri agrees with equals, since equal items always have equal uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        // type must not be null here; the creator reads the fields back in exactly this order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Arguments are evaluated left to right, so these three reads take uri, description
            // and type in the order they were written.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
