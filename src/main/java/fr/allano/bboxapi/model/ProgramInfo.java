/*
 * Reads a programme's description, genre names and cast from a streaming JSON reader, building one
 * Person per cast entry by handing down the same reader. The lists start empty and are filled in
 * place, so a missing or null array leaves them empty rather than null. The no-argument
 * constructor gives an info with empty lists and no description.
 */
package fr.allano.bboxapi.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a programme is: its genres (broadcast genre names), description and cast.
 */
public class ProgramInfo {

  private final List<String> genre = new ArrayList<>();
  private String description;
  private final List<Person> characters = new ArrayList<>();

  public ProgramInfo() {
  }

  public ProgramInfo(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (reader.peek() == JsonToken.NULL) {
        reader.skipValue();
      } else if (name.equals("genre")) {
        // Each genre element must be a string; nextString throws on anything else.
        reader.beginArray();
        while (reader.hasNext()) {
          genre.add(reader.nextString());
        }
        reader.endArray();
      } else if (name.equals("description")) {
        description = reader.nextString();
      } else if (name.equals("characters")) {
        reader.beginArray();
        while (reader.hasNext()) {
          characters.add(new Person(reader));
        }
        reader.endArray();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Returns the field itself, so a caller's changes to this list show in this object.
   */
  public List<String> getGenre() {
    return genre;
  }

  public String getDescription() {
    return description;
  }

  public List<Person> getCharacters() {
    return characters;
  }
}
