/*
 * Reads one programme object from a streaming JSON reader in a single pass, filling the plain
 * fields, the media and reschedule lists, and the nested programme info, which the getters then
 * return. Nested values are parsed by passing the same reader to the Media, ProgramInfo and
 * Reschedule constructors.
 */
package fr.allano.bboxapi.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One programme airing as the EPG API describes it. eventId names this airing; label names the
 * programme, and is what recommendations point at. Times are ISO 8601 in UTC.
 */
public class Epg {

  private String eventId;
  private String label;
  private String title;
  private String startTime;
  private String endTime;
  /**
   * Stays 0 when the key is absent or null.
   */
  private int epgChannelNumber;
  private final List<Media> media = new ArrayList<>();
  /**
   * Starts as an empty ProgramInfo, so getProgramInfo never returns null, even when the key is
   * missing.
   */
  private ProgramInfo programInfo = new ProgramInfo();
  private final List<Reschedule> reschedules = new ArrayList<>();

  public Epg(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      // A null value is skipped before the switch, so the field keeps its default (null, 0 or an
      // empty list) and nextString or nextInt are never called on a null token.
      if (reader.peek() == JsonToken.NULL) {
        reader.skipValue();
        continue;
      }
      switch (name) {
        case "eventId":
          eventId = reader.nextString();
          break;
        case "label":
          label = reader.nextString();
          break;
        case "title":
          title = reader.nextString();
          break;
        case "startTime":
          startTime = reader.nextString();
          break;
        case "endTime":
          endTime = reader.nextString();
          break;
        case "epgChannelNumber":
          epgChannelNumber = reader.nextInt();
          break;
        case "media":
          reader.beginArray();
          while (reader.hasNext()) {
            media.add(new Media(reader));
          }
          reader.endArray();
          break;
        case "programInfo":
          programInfo = new ProgramInfo(reader);
          break;
        case "reschedules":
          reader.beginArray();
          while (reader.hasNext()) {
            reschedules.add(new Reschedule(reader));
          }
          reader.endArray();
          break;
        default:
          // Unknown keys are skipped whole, nested objects and arrays included, so the loop
          // resumes at the next name.
          reader.skipValue();
      }
    }
    reader.endObject();
  }

  public String getEventId() {
    return eventId;
  }

  public String getLabel() {
    return label;
  }

  public String getTitle() {
    return title;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public int getEpgChannelNumber() {
    return epgChannelNumber;
  }

  /**
   * Returns the internal list itself, so changes made by a caller alter this object.
   */
  public List<Media> getMedia() {
    return media;
  }

  public ProgramInfo getProgramInfo() {
    return programInfo;
  }

  public List<Reschedule> getReschedules() {
    return reschedules;
  }
}
