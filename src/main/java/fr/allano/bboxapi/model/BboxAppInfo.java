/*
 * Reads one app object of the box apps array from a streaming JSON reader into read-only fields.
 * Unknown keys and null values are skipped, so an absent or null field stays null, or false for
 * launchable.
 */
package fr.allano.bboxapi.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * An app installed on the box, as the box API lists it. component is "package/class".
 */
public class BboxAppInfo {

  private String name;
  private String packageName;
  private String component;
  private String action;
  private String logoUrl;
  private boolean launchable;

  /**
   * The reader must sit on the start of an object; on return it is past the matching end, so
   * BboxApi.getApps can loop on hasNext for the next app.
   */
  public BboxAppInfo(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      // Null is consumed here because nextString and nextBoolean throw when the next token is
      // null.
      if (reader.peek() == JsonToken.NULL) {
        reader.skipValue();
        continue;
      }
      switch (key) {
        case "name":
          name = reader.nextString();
          break;
        case "packageName":
          packageName = reader.nextString();
          break;
        case "component":
          component = reader.nextString();
          break;
        case "action":
          action = reader.nextString();
          break;
        case "logoUrl":
          logoUrl = reader.nextString();
          break;
        case "launchable":
          launchable = reader.nextBoolean();
          break;
        default:
          reader.skipValue();
      }
    }
    reader.endObject();
  }

  public String getName() {
    return name;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getComponent() {
    return component;
  }

  public String getAction() {
    return action;
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public boolean isLaunchable() {
    return launchable;
  }
}
