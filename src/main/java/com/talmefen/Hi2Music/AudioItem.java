/*
 * A Parcelable value for one playlist track. It carries url, title, description, album, artist,
 * year, and a Source that decides how the player opens the track and whether it can be downloaded.
 * Source.fromType maps a type string to a source, falling back on the url. isSameTrack compares
 * tracks by normalised url, while equals compares every field.
 */
package com.talmefen.Hi2Music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable
{
  /**
   * Where a track comes from. The names in lower case are the values of the track types array.
   */
  public enum Source
  {
    ASSET, REMOTE, LIVE;

    public boolean isLive()
    {
      return this == LIVE;
    }

    /**
     * An unknown or empty type is an asset when the url has no scheme, otherwise a remote file.
     */
    static Source fromType(String type, String url)
    {
      for (Source source : values())
        if (source.name().equalsIgnoreCase(type))
          return source;
      return ((url != null) && (url.contains("://"))) ? REMOTE : ASSET;
    }
  }

  public String title;
  public String description;
  public String url;
  public String album;
  public String artist;
  public String year;
  public Source source;

  public AudioItem(String url, String title, String description, Source source)
  {
    this.url = url;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  public static AudioItem emptyItem()
  {
    return new AudioItem("", "", "", Source.ASSET);
  }

  public boolean isAsset()
  {
    return source == Source.ASSET;
  }

  /**
   * Remote files can be downloaded into the cache; assets are already local and streams never end.
   */
  public boolean isDownloadable()
  {
    return source == Source.REMOTE;
  }

  /**
   * True when the url is a web address worth sharing, which an asset's file name is not.
   */
  public boolean hasDetails()
  {
    return !isAsset() && (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
  }

  /**
   * Trims the url and drops a trailing slash, so "http://a/b/" and " http://a/b" compare equal.
   */
  public static String normalizeUrl(String url)
  {
    // Throws NullPointerException on null, which is why isSameTrack checks for null first. Only
    // one trailing slash is removed, so "x//" becomes "x/".
    String result = url.trim();
    if (result.endsWith("/"))
      result = result.substring(0, result.length() - 1);
    return result;
  }

  /**
   * Two items are the same track when both exist and their urls match, ignoring case.
   */
  public static boolean isSameTrack(AudioItem a, AudioItem b)
  {
    return (a != null) && (b != null) && (a.url != null) && (b.url != null)
            && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof AudioItem))
      return false;
    AudioItem other = (AudioItem)obj;
    return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
            && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
            && (source == other.source);
  }

  @Override
  public int hashCode()
  {
    // Only the url is hashed, which stays consistent with equals, because equal items have equal
    // urls.
    return (url != null) ? url.hashCode() : 0;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    // source must not be null, or this throws.
    out.writeString(source.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    public AudioItem createFromParcel(Parcel in)
    {
      // Fields are read in the order writeToParcel wrote them. The ASSET passed here is
      // overwritten below by the parcelled source.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.ASSET);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      item.source = Source.valueOf(in.readString());
      return item;
    }

    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
