/*
 * A plain mutable value for one episode, passed between components as a Parcelable. The prefix of
 * its uri decides which source kind isRemote, isLocal and isAsset report. equals covers every
 * field, while isSameAs looks at uri alone.
 */
package com.mivorio.dev459376.app973202;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One episode of a playlist. Its uri is a web address for a remote episode, a file path or
 * file: URI for a local one, and a bare file name for one bundled in the list's asset folder.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The defaults are empty strings, which equals and the uri checks rely on to avoid null
     * checks.
     */
    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String date = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type = Type.AUDIO;

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * A remote episode that is not a live stream, so it can be downloaded.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isLocal() {
        return uri.startsWith("file:") || uri.startsWith("/");
    }

    public boolean isAsset() {
        return uri.length() > 0 && !isRemote() && !isLocal() && !uri.contains(":");
    }

    /**
     * The same episode: the same uri, whatever else differs.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Compares every field, so two copies of one episode with different titles are unequal
        // even though isSameAs holds.
        return duration == other.duration && uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description) && artist.equals(other.artist)
                && album.equals(other.album) && date.equals(other.date) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, date, duration, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    /**
     * The Parcelable mechanism finds this static CREATOR field by name.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            // valueOf throws on a name the enum lacks.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
