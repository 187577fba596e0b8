/*
 * Reads one other airing of a programme from a streaming JSON reader, keeping its date string as
 * given and skipping other keys.
 */
package fr.allano.bboxapi.model;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Another airing of a programme; date is ISO 8601 (UTC).
 */
public class Reschedule {

  private String date;

  public Reschedule(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      if (reader.nextName().equals("date")) {
        date = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  public String getDate() {
    return date;
  }
}
