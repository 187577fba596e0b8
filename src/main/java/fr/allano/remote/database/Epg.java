package fr.allano.remote.database;

import java.util.Date;

/**
 * One row of the Epg table. startTime and endTime are nullable INTEGER columns, while duration is
 * NOT NULL and defaults to 0 here.
 */
public class Epg {

    /**
     * Neither constructor sets this, so it stays 0 until a value comes from the AUTOINCREMENT id
     * column.
     */
    private int id;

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

    public Epg() {

    }

    public Epg(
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
}
