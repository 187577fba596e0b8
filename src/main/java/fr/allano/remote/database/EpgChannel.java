/*
 * Models one program guide entry, combining a channel's identity, logo, URL and list position with
 * an event's title, thumbnail, genre, times and duration. It is filled through setters after the
 * no-argument constructor and can be passed between components as a Parcelable. Natural ordering
 * follows positionId, so sorting a list arranges entries by position.
 */
package fr.allano.remote.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class EpgChannel implements Parcelable, Comparable {

  private String externalId;
  private String eventId;
  private String title;
  private String thumb;
  private String genre;
  private String categoryGenre;
  private Date startTime;
  private Date endTime;
  private long duration;
  private int positionId;
  private int epgChannelNumber;
  private String logo;
  private String name;
  private String url;

  @Override
  public int compareTo(Object obj) {
    // Throws ClassCastException when compared with anything other than an EpgChannel.
    return compareByPosition((EpgChannel) obj);
  }

  public static final Creator<EpgChannel> CREATOR = new Creator<EpgChannel>() {
    public EpgChannel createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    public EpgChannel[] newArray(int size) {
      return createArray(size);
    }

    public EpgChannel readFromParcel(Parcel in) {
      return new EpgChannel(in);
    }

    public EpgChannel[] createArray(int size) {
      return new EpgChannel[size];
    }
  };

  /**
   * Leaves every field at its default, null or 0, until the setters fill it.
   */
  public EpgChannel() {
  }

  /**
   * Must read in the same order writeToParcel writes: six strings, the long duration, two ints,
   * then three strings.
   */
  protected EpgChannel(Parcel in) {
    this.externalId = in.readString();
    this.eventId = in.readString();
    this.title = in.readString();
    this.thumb = in.readString();
    this.genre = in.readString();
    this.categoryGenre = in.readString();
    this.duration = in.readLong();
    this.positionId = in.readInt();
    this.epgChannelNumber = in.readInt();
    this.logo = in.readString();
    this.name = in.readString();
    this.url = in.readString();
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getThumb() {
    return thumb;
  }

  public void setThumb(String thumb) {
    this.thumb = thumb;
  }

  public void setGenre(String genre) {
    this.genre = genre;
  }

  public String getCategoryGenre() {
    return categoryGenre;
  }

  public void setCategoryGenre(String category) {
    categoryGenre = category;
  }

  /**
   * Returns the stored Date itself, so a caller that mutates it changes this entry.
   */
  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public int getPositionId() {
    return positionId;
  }

  public void setPositionId(int positionId) {
    this.positionId = positionId;
  }

  public int getEpgChannelNumber() {
    return epgChannelNumber;
  }

  public void setEpgChannelNumber(int epgChannelNumber) {
    this.epgChannelNumber = epgChannelNumber;
  }

  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public String toString() {
    // Date values appear through Date.toString, which renders them in the default time zone.
    return "EpgChannel{"
        + "externalId='"
        + externalId
        + '\''
        + ", eventId='"
        + eventId
        + '\''
        + ", title='"
        + title
        + '\''
        + ", thumb='"
        + thumb
        + '\''
        + ", genre='"
        + genre
        + '\''
        + ", categoryGenre='"
        + categoryGenre
        + '\''
        + ", startTime="
        + startTime
        + ", endTime="
        + endTime
        + ", duration="
        + duration
        + ", positionId="
        + positionId
        + ", epgChannelNumber="
        + epgChannelNumber
        + ", logo='"
        + logo
        + '\''
        + ", name='"
        + name
        + '\''
        + ", url='"
        + url
        + '\''
        + '}';
  }

  /**
   * Compares only positionId, so entries with equal positions compare as 0 whatever their other
   * fields hold.
   */
  public int compareByPosition(EpgChannel epgChannel) {
    // Integer.compare avoids the overflow that subtracting positions could cause; positions 3 and
    // 7 give a negative result, which puts 3 first.
    return Integer.compare(this.positionId, epgChannel.getPositionId());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This field order is the format the Parcel constructor reads back, so any change here must be
    // mirrored there.
    dest.writeString(externalId);
    dest.writeString(eventId);
    dest.writeString(title);
    dest.writeString(thumb);
    dest.writeString(genre);
    dest.writeString(categoryGenre);
    dest.writeLong(duration);
    dest.writeInt(positionId);
    dest.writeInt(epgChannelNumber);
    dest.writeString(logo);
    dest.writeString(name);
    dest.writeString(url);
  }

  @Override
  public int describeContents() {
    // Returns 0 because the parcel holds no file descriptors.
    return 0;
  }
}
