/*
 * Reads one programme image object from a streaming JSON reader, keeping its url and skipping
 * other keys; the url value must be a string.
 */
package fr.allano.bboxapi.model;

import android.util.JsonReader;

import java.io.IOException;

/**
 * An image of a programme.
 */
public class Media {

  private String url;

  public Media(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      if (reader.nextName().equals("url")) {
        url = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  public String getUrl() {
    return url;
  }
}
