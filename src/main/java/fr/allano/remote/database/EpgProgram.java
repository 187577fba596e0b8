/*
 * Holds one programme guide row and carries it between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel must read and write the same fields in the same order,
 * since a Parcel holds no field names. CREATOR is what the platform calls to rebuild objects from
 * that stream.
 */
package fr.allano.remote.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One row of the Epg table. startTime and endTime are nullable INTEGER columns, while duration is
 * NOT NULL and defaults to 0 here.
 */
public class EpgProgram implements Parcelable {

    /**
     * Neither constructor sets this, so it stays 0 until a value comes from the AUTOINCREMENT id
     * column.
     */
    private int id;

    /**
     * These fields have getters only; the full constructor or a Parcel is the only way to set
     * them.
     */
    private String externalId;
    private String eventId;
    private String title;
    private String thumb;
    private String genre;
    private String categoryGenre;
    private Date startTime;
    private Date endTime;
    private long duration;

    /**
     * Stored as channel_id. With foreign keys on, it must match an existing Channel id or the
     * insert fails. The row is deleted along with its channel.
     */
    private int channelId;

    /**
     * Leaves every field null or 0.
     */
    public EpgProgram() {

    }

    /**
     * Takes every column value except id; the arguments are stored as given, with no check that
     * duration matches endTime minus startTime.
     */
    public EpgProgram(
            String externalId,
            String eventId,
            String title,
            String thumb,
            String genre,
            String categoryGenre,
            Date startTime,
            Date endTime,
            long duration,
            int channelId
    ) {
        this.externalId = externalId;
        this.eventId = eventId;
        this.title = title;
        this.thumb = thumb;
        this.genre = genre;
        this.categoryGenre = categoryGenre;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.channelId = channelId;
    }

    public int getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public long getDuration() {
        return duration;
    }

    public String getGenre() {
        return genre;
    }

    public String getEventId() {
        return eventId;
    }

    public String getCategoryGenre() {
        return categoryGenre;
    }

    public int getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        // Lists every field, the times through Date.toString, so a null time prints as null.
        return "Epg{" +
                "id=" + id +
                ", externalId='" + externalId + '\'' +
                ", eventId='" + eventId + '\'' +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", genre='" + genre + '\'' +
                ", categoryGenre='" + categoryGenre + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", duration=" + duration +
                ", channelId=" + channelId +
                '}';
    }

    /**
     * The platform finds the Parcelable.Creator by this exact field name when it rebuilds objects
     * from a Parcel.
     */
    public static final Creator<EpgProgram> CREATOR = new Creator<EpgProgram>() {
        public EpgProgram createFromParcel(Parcel in) {
            return new EpgProgram(in);
        }

        // Used when a typed array is unparcelled; every slot starts null.
        public EpgProgram[] newArray(int size) {
            return new EpgProgram[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field; a time of -1 stands for null.
     */
    protected EpgProgram(Parcel in) {
        this.id = in.readInt();
        this.externalId = in.readString();
        this.eventId = in.readString();
        this.title = in.readString();
        this.thumb = in.readString();
        this.genre = in.readString();
        this.categoryGenre = in.readString();
        // A stored 0 gives a Date at the epoch, while -1 gives null, so a real time of -1 ms would
        // also come back as null.
        long start = in.readLong();
        this.startTime = start == -1 ? null : new Date(start);
        long end = in.readLong();
        this.endTime = end == -1 ? null : new Date(end);
        this.duration = in.readLong();
        this.channelId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel's layout; changing it without changing the Parcel constructor
        // misreads every field after the change.
        dest.writeInt(id);
        dest.writeString(externalId);
        dest.writeString(eventId);
        dest.writeString(title);
        dest.writeString(thumb);
        dest.writeString(genre);
        dest.writeString(categoryGenre);
        // A time is always written, -1 when null, so every later field stays at the position the
        // reader expects.
        dest.writeLong(startTime == null ? -1 : startTime.getTime());
        dest.writeLong(endTime == null ? -1 : endTime.getTime());
        dest.writeLong(duration);
        dest.writeInt(channelId);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are flattened into the parcel.
        return 0;
    }
}
