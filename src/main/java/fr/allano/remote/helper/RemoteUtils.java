/*
 * Gathers static helpers shared by the app: a country lookup from telephony data, device
 * manufacturer detection, launcher shortcut and icon building, asset and channel JSON loading,
 * hashing and program image selection. Manufacturer detection calls getMacAddress, which scans the
 * kernel ARP table, and compares the MAC's vendor prefix with each manufacturer's list, falling
 * back to the device name. readAsset returns an asset's text, and parseChannels turns such JSON
 * text into Channel objects tagged with a brand. The only shared static state is the date
 * formatter, the random generator and the brand-to-asset map, all set up once in the static
 * initializer.
 */
package fr.allano.remote.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import fr.allano.remote.R;
import fr.allano.remote.device.Manufacturer;
import fr.allano.remote.database.Channel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities class
 */
@SuppressWarnings("WeakerAccess")
public class RemoteUtils {
  private final static String logTag = "RemoteUtils";

  /**
   * Shared formatter for ISO-8601 timestamps. The trailing Z is a quoted literal, so the output is
   * only correct because the static block below sets the zone to UTC.
   */
  final public static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRANCE);

  /**
   * One generator shared by getProgramImageUrl, so repeated calls for the same genre can pick
   * different image variants.
   */
  static private Random random = new Random();
  /**
   * Maps a manufacturer constant's name() to the channel list asset bundled for that brand. Brands
   * without an entry have no asset here.
   */
  private static HashMap<String, String> assetFilesByBrand = new HashMap<>();
  static {
    assetFilesByBrand.clear();
    assetFilesByBrand.put(Manufacturer.arcadyan.name(), "channels_miami.json");
    assetFilesByBrand.put(Manufacturer.freebox.name(), "channels_freebox.json");
    // Without this line the formatter would use the device's zone while still printing a literal
    // Z.
    isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Returns the live map rather than a copy, so any change a caller makes is seen by every later
   * caller.
   */
  static Map<String, String> getAssetFilesByBrand() {
    return assetFilesByBrand;
  }

  /**
   * Tries the SIM country first, then the network country, then the default locale, keeping the
   * first value that passes the two-character check.
   */
  public static String getCountryCode(Context context) {
    try {
      final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      String countryCode = tm.getSimCountryIso();
      if (!TextUtils.isEmpty(countryCode) && countryCode.length() == 2) return countryCode;
      // The network country is consulted only on non-CDMA phones. On CDMA the method goes straight
      // to the locale fallback.
      if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        countryCode = tm.getNetworkCountryIso();
        if (!TextUtils.isEmpty(countryCode) && countryCode.length() == 2) return countryCode;
      }
    } catch (Exception e) {
      // Any failure, such as an unavailable telephony service, is logged, and the locale fallback
      // below is used.
      Log.e(logTag, "Cannot retrieve user country", e);
    }
    // Last resort. The locale's country may be an empty string.
    return Locale.getDefault().getCountry();
  }

  // Looks up the MAC address of the given IP in the system ARP table
  public static String getMacAddress(String ipAddress) {
    // Placeholder returned when the IP is null, the file cannot be read or no row matches.
    // detectDeviceBrand treats it as "no MAC".
    String result = "00:00:00:00:00:00";
    BufferedReader bufferedReader = null;
    if (ipAddress != null) {
      try {
        // Each dot in the IP is escaped so it matches only a literal dot. The row must then show
        // flags 0x1 and 0x2, a hex-and-colon MAC captured as group 1, a "*" mask and a device
        // word.
        final Pattern macPattern = Pattern.compile(
          String.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", ipAddress.replace(".", "\\.")));

        bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), 8192);
        Matcher m;
        for (String line; (line = bufferedReader.readLine()) != null; )
          if ((m = macPattern.matcher(line)).matches()) {
            result = m.group(1);
            break;
          }
      } catch (IOException e) {
        Log.e(logTag, "Can't open/read file ARP: " + e.getMessage());
      } finally {
        // Closing in finally releases the file even after a read error. A failed close is only
        // logged.
        if (bufferedReader != null)
          try {
            bufferedReader.close();
          } catch (IOException e) {
            Log.e(logTag, e.getMessage());
          }
      }
    }
    return result;
  }

  public static Manufacturer detectDeviceBrand(DeviceInfo deviceInfo) {
    if (deviceInfo == null) return Manufacturer.unknown;
    final String ipAddress = deviceInfo.getUri().getHost();

    // Without a host there is no IP to look up, so only the advertised name can decide.
    if (TextUtils.isEmpty(ipAddress)) {
      // Lowercasing makes the substring tests case-insensitive. Order matters: a name containing
      // two of these substrings gets the first one's brand.
      final String deviceName = deviceInfo.getName().toString().toLowerCase();
      if (deviceName.contains("shield")) return Manufacturer.nvidia;
      if (deviceName.contains("freebox")) return Manufacturer.freebox;
      if (deviceName.contains("bbox miami")) return Manufacturer.arcadyan;
      if (deviceName.contains("nexus player")) return Manufacturer.asus;

      return Manufacturer.unknown;
    }

    final String mac = RemoteUtils.getMacAddress(ipAddress);
    if (mac != null && !mac.isEmpty() && !mac.equals("00:00:00:00:00:00")) {
      // Keeps the first 8 characters, meaning three two-digit octets and their colons, as the
      // vendor prefix compared with each manufacturer's list.
      final String vendor = mac.substring(0, 8);

      if (Manufacturer.arcadyan.getMacAddresses().contains(vendor)) return Manufacturer.arcadyan;
      if (Manufacturer.nvidia.getMacAddresses().contains(vendor)) return Manufacturer.nvidia;
      if (Manufacturer.asus.getMacAddresses().contains(vendor)) return Manufacturer.asus;
      if (Manufacturer.freebox.getMacAddresses().contains(vendor)) return Manufacturer.freebox;

      // A readable MAC whose prefix is in no list returns unknown without trying the device name.
      return Manufacturer.unknown;
    } else {
      // No usable MAC, so the same name rules as the host-less branch apply.
      final String deviceName = deviceInfo.getName().toString().toLowerCase();
      if (deviceName.contains("shield")) return Manufacturer.nvidia;
      if (deviceName.contains("freebox")) return Manufacturer.freebox;
      if (deviceName.contains("bbox miami")) return Manufacturer.arcadyan;
      if (deviceName.contains("nexus player")) return Manufacturer.asus;

      return Manufacturer.unknown;
    }
  }

  public static void showToast(Context context, String text) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }

  public static void addShortcut(Context context, Intent shortcut, String shortcutName, Bitmap icon) {
    // Sets the action on the caller's own intent, so the passed object is changed in place.
    shortcut.setAction(Intent.ACTION_MAIN);

    // Container intent broadcast to the launcher
    Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
    // The launcher reads these three extras from the broadcast to build the shortcut's target,
    // label and icon.
    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
    context.sendBroadcast(intent);
  }

  public static long minutesBetween(Date from, Date to) {
    // Integer division truncates toward zero. For example, 150000 ms gives 150 s and then 2
    // minutes, while -90000 ms gives -1.
    return (to.getTime() - from.getTime()) / 1000 / 60;
  }

  public static int dpToPx(Context context, int dp) {
    // The cast truncates. For example, 3 dp at density 1.5 is 4.5, which returns 4.
    return (int)(dp * context.getResources().getDisplayMetrics().density);
  }

  // Draws the logo inside the marker drawable, scaled to the launcher icon size
  public static Bitmap buildChannelIcon(Context context, Bitmap logo) {
    Bitmap marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker);
    final int appIconSize = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
    Bitmap bmOverlay = Bitmap.createBitmap(appIconSize, appIconSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmOverlay);
    Paint paint = new Paint();
    paint.setDither(true);

    // The marker is stretched over the whole square icon, whatever its own aspect ratio.
    canvas.drawBitmap(marker,
      new Rect(0, 0, marker.getWidth(), marker.getHeight()),
      new Rect(0, 0, appIconSize, appIconSize),
      paint);
    // The logo is scaled into a fixed sub-rectangle given as fractions of the icon size. For a 48
    // px icon the casts give left 2, top 7, right 45 and bottom 32.
    canvas.drawBitmap(logo,
      new Rect(0, 0, logo.getWidth(), logo.getHeight()),
      new Rect(
        (int)(0.0417 * appIconSize),
        (int)(0.1632 * appIconSize),
        (int)(0.9582999999999999 * appIconSize),
        (int)(0.684 * appIconSize)),
      paint);
    return bmOverlay;
  }

  public static String readAsset(Context context, String fileName) {
    try (InputStream is = context.getAssets().open(fileName)) {
      // Sizes the buffer from available() and reads once, then decodes the bytes as UTF-8.
      byte[] buffer = new byte[is.available()];
      is.read(buffer);
      return new String(buffer, StandardCharsets.UTF_8);
    } catch (IOException e) {
      Log.e(logTag, "Cannot load asset " + fileName, e);
    }
    // Reached only after an IOException, so null means the asset could not be loaded.
    return null;
  }

  static List<Channel> parseChannels(String json, String brand) {
    List<Channel> channels = new ArrayList<>();

    // A null input, such as a failed readAsset result, yields an empty list rather than null.
    if (json != null) {
      try {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.beginArray();

        // Read all objects
        while (reader.hasNext()) {
          // The loop moves forward only through what the Channel constructor consumes from the
          // reader, one array element per channel.
          Channel channel = new Channel(reader);
          channel.setBrand(brand);
          channels.add(channel);
        }
        reader.endArray();
      } catch (IOException e) {
        // On a read or syntax error, the channels parsed before it are still returned.
        Log.e(logTag, "Cannot parse channels", e);
      }
    }

    return channels;
  }

  public static String sha256Hex(String text) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
      final StringBuilder hexString = new StringBuilder();
      for (final byte h : hash) {
        // Masking with 0xff turns a negative byte into 0 to 255, so -1 gives "ff". A single digit
        // is zero-padded, so 0x0a gives "0a", and the result is always 64 hex characters.
        final String hex = Integer.toHexString(0xff & h);
        if (hex.length() == 1) hexString.append('0');
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (Exception ex) {
      // Any failure, including a null text, surfaces as an unchecked RuntimeException that wraps
      // the cause.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Maps a genre label, matched exactly and case-sensitively, to an image name. Some genres choose
   * randomly among numbered variants.
   */
  static String getProgramImageUrl(String genre) {
    String fileName = null;
    if (genre != null)
    switch (genre) {
      case "Journal":
      case "Information":
        // random.nextInt(n) + 1 picks a variant numbered 1 to n, here 1 to 5.
        fileName = "information" + (random.nextInt(5) + 1); break;
      case "Dessin anim\u00e9":
      case "Manga":
      case "Animation":
        fileName = "jeunesse" + (random.nextInt(2) + 1); break;
      case "Sport":
        fileName = "sport" + (random.nextInt(2) + 1); break;
      case "Musique":
      case "Clips":
        fileName = "musique" + (random.nextInt(2) + 1); break;
      case "Erotisme":
        fileName = "adulte1"; break;
      case "D\u00e9couvertes":
        fileName = "decouverte" + (random.nextInt(3) + 1); break;
      case "Hippisme":
      case "Equitation":
        fileName = "hippisme1"; break;
      case "Sant\u00e9":
        fileName = "sante1"; break;
      case "Football":
        fileName = "football1"; break;
      case "D\u00e9coration":
      case "Gastronomie":
      case "Art de vivre":
      case "Menu":
        fileName = "artdevivre" + (random.nextInt(3) + 1); break;
      case "Documentaire":
        fileName = "documentaire1"; break;
      case "Basket-ball":
        fileName = "basketball1"; break;
      case "Musique classique":
        fileName = "classique" + (random.nextInt(2) + 1); break;
      case "M\u00e9t\u00e9o":
        fileName = "meteo1"; break;
      case "S\u00e9rie":
        fileName = "serie1"; break;
      case "Nature":
      case "Animalier":
        fileName = "nature1"; break;
      case "Divertissement":
      case "Loisirs":
        fileName = "divertissement1"; break;
      case "Automobilisme":
        fileName = "automobile" + (random.nextInt(2) + 1); break;
      case "Sciences et technique":
        fileName = "sciences1"; break;
      case "T\u00e9l\u00e9film":
        fileName = "telefilm1"; break;
      case "Film":
        fileName = "film1"; break;
      case "Rugby":
        fileName = "rugby1"; break;
      case "T\u00e9l\u00e9r\u00e9alit\u00e9":
        fileName = "telerealite1"; break;
      case "Th\u00e9atre":
        fileName = "theatre1"; break;
      case "Tennis":
        fileName = "tennis1"; break;
      case "Jeunesse":
        fileName = "jeunesse" + (random.nextInt(3) + 1); break;
      case "Jeu":
        fileName = "jeux1"; break;
      case "Poker":
        fileName = "poker1"; break;
      case "T\u00e9l\u00e9-achat":
        fileName = "teleachat1"; break;
      case "Humour":
        fileName = "humour1"; break;
      case "Soci\u00e9t\u00e9":
        fileName = "societe" + (random.nextInt(2) + 1); break;
    }

    // Null or unlisted genres fall back to one of five generic images.
    if (fileName == null) fileName = "autre" + (random.nextInt(5) + 1);
    // Only the file name varies. The base location is fixed.
    return "http://images.example/remote/program/" + fileName;
  }
}
