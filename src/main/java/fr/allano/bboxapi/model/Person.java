/*
 * Reads one cast member object from a streaming JSON reader, keeping first and last names; nulls
 * and other keys are skipped, leaving that name null.
 */
package fr.allano.bboxapi.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * A person in a programme's cast.
 */
public class Person {

  private String firstName;
  private String lastName;

  public Person(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      // Null is checked before the key so that nextString never meets a null token.
      if (reader.peek() == JsonToken.NULL) {
        reader.skipValue();
      } else if (name.equals("firstName")) {
        firstName = reader.nextString();
      } else if (name.equals("lastName")) {
        lastName = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }
}
