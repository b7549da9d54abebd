/*
 * A parcelable value holding one track's uri, type and display texts. Identity for playback is
 * isSame, which compares only type and uri, so changed titles or tags do not make a different
 * track. The type decides what the player and cache may do: only REMOTE is cacheable, REMOTE and
 * STREAM count as remote, and only ASSET is opened from the app's assets. writeToParcel writes
 * seven fields in a fixed order, and CREATOR reads them back in the same order.
 */
package com.miritix.babirye;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is (uri) and what kind of track it is (type), with the
 * text that the screens show for it.
 */
public class AudioItem implements Parcelable
{
  /** The kind of a track, as the playlists' track_types arrays name it. */
  public enum TrackType
  {
    /** A sound file bundled in the app's assets, under the playlist's folder. */
    ASSET,
    /** A sound file on a server. */
    REMOTE,
    /** A live stream: it has no end and can't be downloaded. */
    STREAM,
    /** A podcast feed: expanding the playlist turns it into one track per item. */
    FEED;

    public boolean isLiveStream()
    {
      return this == STREAM;
    }

    /** The type named by a track_types entry ("asset", "remote", "stream" or "feed"). */
    public static TrackType fromName(String name)
    {
      // Trimmed and uppercased with the US locale, so " Remote " gives REMOTE whatever the
      // device's language; an unknown name makes valueOf throw IllegalArgumentException.
      return valueOf(name.trim().toUpperCase(java.util.Locale.US));
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", TrackType.REMOTE, "", "");

  public String uri;
  public TrackType type;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;

  public AudioItem(String uri, TrackType type, String title, String description)
  {
    this.uri = uri;
    this.type = type;
    this.title = title;
    this.description = description;
  }

  /** The item that stands for "no track"; it is the same to no real track. */
  public static AudioItem empty()
  {
    return EMPTY;
  }

  /** True when both name the same track (same uri and type); null is the same only to null. */
  public static boolean isSame(AudioItem a, AudioItem b)
  {
    if (a == null || b == null)
      return a == b;
    return a.isSame(b);
  }

  public boolean isSame(AudioItem other)
  {
    // The type is compared first and then the uri by string equality, so the same uri under two
    // types counts as two tracks.
    return other != null && type == other.type && uri.equals(other.uri);
  }

  /** A remote file can be downloaded into the offline cache. */
  public boolean isCacheable()
  {
    return type == TrackType.REMOTE;
  }

  /** The track comes from a server (a file or a live stream), so its uri means something to a person. */
  public boolean isRemote()
  {
    return type == TrackType.REMOTE || type == TrackType.STREAM;
  }

  public boolean isAsset()
  {
    return type == TrackType.ASSET;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // artist, album and year may be null; writeString and readString carry null through.
    out.writeString(uri);
    // The type travels as its constant's name and comes back through valueOf, so renaming a
    // constant breaks reading parcels written under the old name.
    out.writeString(type.name());
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // Java evaluates arguments left to right, so the four reads come out as uri, type, title and
      // description, matching writeToParcel.
      AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
          in.readString(), in.readString());
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
