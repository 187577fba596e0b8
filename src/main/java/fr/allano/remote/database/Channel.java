package fr.allano.remote.database;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * One row of the Channel table: a TV channel of one brand of box (device). positionId is the
 * number the box zaps to; epgChannelNumber is the number the EPG API files its programmes under.
 */
public class Channel {

  private int id;
  private int positionId;
  private int epgChannelNumber;
  private String logo;
  private String name;
  private String url;
  private String device;

  public Channel(int id, int positionId, int epgChannelNumber, String logo, String name, String url,
      String device) {
    this.id = id;
    this.positionId = positionId;
    this.epgChannelNumber = epgChannelNumber;
    this.logo = logo;
    this.name = name;
    this.url = url;
    this.device = device;
  }

  /**
   * Reads one object of a channels asset: positionId, epgChannelNumber, logo, name, url. Other
   * keys are skipped.
   */
  public Channel(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if (reader.peek() == JsonToken.NULL) {
        reader.skipValue();
        continue;
      }
      switch (key) {
        case "positionId":
          positionId = reader.nextInt();
          break;
        case "epgChannelNumber":
          epgChannelNumber = reader.nextInt();
          break;
        case "logo":
          logo = reader.nextString();
          break;
        case "name":
          name = reader.nextString();
          break;
        case "url":
          url = reader.nextString();
          break;
        default:
          reader.skipValue();
      }
    }
    reader.endObject();
  }

  public void setBrand(String brand) {
    this.device = brand;
  }

  public String getBrand() {
    return device;
  }

  public int getId() {
    return id;
  }

  public int getNumber() {
    return positionId;
  }

  public int getEpgChannelNumber() {
    return epgChannelNumber;
  }

  public String getLogoUrl() {
    return logo;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
