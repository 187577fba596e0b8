/*
 * Models an app entry that can be built from a JSON object, from explicit values or from a Parcel,
 * and passed between components as a Parcelable. The JSON constructor reads the keys it knows and
 * skips everything else. Fields stay at their defaults when a key is absent or has the wrong type.
 * Instances sort by name, ignoring case, through compareTo.
 */
package fr.allano.remote.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;

public class Application implements Parcelable, Comparable {

  private static final String TAG = "Application";

  /**
   * Stays 0 unless setAppId is called; neither the JSON constructor nor the field constructor sets
   * it.
   */
  private int appId;

  private String appName;

  private String packageName;

  private String component;

  private String description;

  private String descriptionEn;

  private String data;

  /**
   * This default is kept when the JSON has no string action; the field constructor overwrites it,
   * even with null.
   */
  private String action = "android.intent.action.MAIN";

  private String logoUrl;

  private boolean suggestion = false;

  @Override
  public int compareTo(Object obj) {
    // Throws ClassCastException when compared with anything other than an Application.
    return compareByName((Application) obj);
  }

  /**
   * createFromParcel goes through the Parcel constructor, so the field order there must match
   * writeToParcel.
   */
  public static final Creator<Application> CREATOR = new Creator<Application>() {
    public Application createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    public Application[] newArray(int size) {
      return createArray(size);
    }

    public Application readFromParcel(Parcel in) {
      return new Application(in);
    }

    public Application[] createArray(int size) {
      return new Application[size];
    }
  };

  /**
   * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
   * every later value.
   */
  protected Application(Parcel in) {
    this.appId = in.readInt();
    this.appName = in.readString();
    this.packageName = in.readString();
    this.component = in.readString();
    this.description = in.readString();
    this.descriptionEn = in.readString();
    this.data = in.readString();
    this.action = in.readString();
    this.logoUrl = in.readString();
    this.suggestion = in.readByte() != 0;
  }

  /**
   * Expects the reader to be positioned at the start of an object and leaves it just past that
   * object's end, so a caller can read successive applications from an array.
   */
  public Application(JsonReader reader) {
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.nextName()) {
          case "appName":
            // Each key accepts only its expected token type. A number or null here is consumed
            // with skipValue, so the reader stays aligned on the next name.
            if (reader.peek() == JsonToken.STRING) {
              this.appName = reader.nextString();
            } else reader.skipValue();
            break;
          case "packageName":
            if (reader.peek() == JsonToken.STRING) {
              this.packageName = reader.nextString();
            } else reader.skipValue();
            break;
          case "component":
            if (reader.peek() == JsonToken.STRING) {
              this.component = reader.nextString();
            } else reader.skipValue();
            break;
          case "description":
            if (reader.peek() == JsonToken.STRING) {
              this.description = reader.nextString();
            } else reader.skipValue();
            break;
          case "description_en":
            if (reader.peek() == JsonToken.STRING) {
              this.descriptionEn = reader.nextString();
            } else reader.skipValue();
            break;
          case "data":
            if (reader.peek() == JsonToken.STRING) {
              this.data = reader.nextString();
            } else reader.skipValue();
            break;
          case "action":
            if (reader.peek() == JsonToken.STRING) {
              this.action = reader.nextString();
            } else reader.skipValue();
            break;
          case "suggestion":
            if (reader.peek() == JsonToken.BOOLEAN) {
              this.suggestion = reader.nextBoolean();
            } else reader.skipValue();
            break;
          case "logoUrl":
            if (reader.peek() == JsonToken.STRING) {
              this.logoUrl = reader.nextString();
            } else reader.skipValue();
            break;
          // Unknown keys are skipped whole, including any nested objects or arrays.
          default:
            reader.skipValue();
            break;
        }
      }
      reader.endObject();
    } catch (IOException e) {
      // On a read failure the object keeps whatever fields were parsed so far, and the reader may
      // be left inside the object.
      Log.e(TAG, "Cannot parse application: ", e);
    }
  }

  public Application(String appName,
      String packageName,
      String component,
      String data,
      String action,
      String description,
      String descriptionEn,
      String logoUrl,
      boolean suggestion) {
    this.appName = appName;
    this.packageName = packageName;
    this.component = component;
    this.data = data;
    this.action = action;
    this.logoUrl = logoUrl;
    this.description = description;
    this.descriptionEn = descriptionEn;
    this.suggestion = suggestion;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(appId);
    dest.writeString(appName);
    dest.writeString(packageName);
    dest.writeString(component);
    dest.writeString(description);
    dest.writeString(descriptionEn);
    dest.writeString(data);
    dest.writeString(action);
    dest.writeString(logoUrl);
    // suggestion is written as one byte, 1 for true and 0 for false, which the Parcel constructor
    // turns back with its != 0 test.
    dest.writeByte((byte) (suggestion ? 1 : 0));
  }

  public int getAppId() {
    return appId;
  }

  public void setAppId(int appId) {
    this.appId = appId;
  }

  public String getAppName() {
    return appName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getComponent() {
    return component;
  }

  public String getData() {
    return data;
  }

  public String getAction() {
    return action;
  }

  public String getLogoUrl() {
    return logoUrl;
  }

  public boolean isSuggestion() {
    return suggestion;
  }

  public void setSuggestion(boolean suggestion) {
    this.suggestion = suggestion;
  }

  public String getDescription() {
    return description;
  }

  public String getDescriptionEn() {
    return descriptionEn;
  }

  @Override public String toString() {
    return "Application{"
        + "id="
        + appId
        + ", appName='"
        + appName
        + '\''
        + ", packageName='"
        + packageName
        + '\''
        + ", component='"
        + component
        + '\''
        + ", description='"
        + description
        + '\''
        + ", descriptionEn='"
        + descriptionEn
        + '\''
        + ", data='"
        + data
        + '\''
        + ", action='"
        + action
        + '\''
        + ", logoUrl='"
        + logoUrl
        + '\''
        + ", suggestion="
        + suggestion
        + '}';
  }

  public int compareByName(Application application) {
    // Lowercases both names in the default locale before comparing. For example, "apple" against
    // "Banana" becomes "apple" against "banana", which is negative, so apple sorts first; without
    // lowercasing, 'B' would sort before 'a'. A null name on either side throws
    // NullPointerException.
    return this.appName.toLowerCase().compareTo(application.getAppName().toLowerCase());
  }
}
