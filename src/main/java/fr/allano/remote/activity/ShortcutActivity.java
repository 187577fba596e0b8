/*
 * Turns a launcher shortcut's extras into a start request for ShortcutService and then closes
 * itself without showing a screen. A non-empty String under BUNDLE_EXTRAS_CMP is tried first.
 * Otherwise an Integer under BUNDLE_EXTRAS_CHANNEL is forwarded instead.
 */
package fr.allano.remote.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.allano.remote.service.ShortcutService;

public class ShortcutActivity extends Activity {
  private static final String TAG = "ShortcutActivity";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent shortcutIntent = new Intent(this, ShortcutService.class);
    final Bundle bundleExtras = getIntent().getExtras();

    // The instanceof test sends an extra stored under this key with a non-String type to the
    // channel branch instead.
    if (bundleExtras != null
        && bundleExtras.containsKey("BUNDLE_EXTRAS_CMP")
        && bundleExtras.get("BUNDLE_EXTRAS_CMP") != null
        && bundleExtras.get("BUNDLE_EXTRAS_CMP") instanceof String) {

      String cpmValue = bundleExtras.getString("BUNDLE_EXTRAS_CMP");
      // An empty string starts no service, and the channel branch is not tried in that case.
      if (cpmValue != null && !cpmValue.isEmpty()) {
        shortcutIntent.putExtra("EXTRAS_CPM", cpmValue);
        startService(shortcutIntent);
      }

    } else if (bundleExtras != null
        && bundleExtras.containsKey("BUNDLE_EXTRAS_CHANNEL")
        && bundleExtras.get("BUNDLE_EXTRAS_CHANNEL") != null
        && bundleExtras.get("BUNDLE_EXTRAS_CHANNEL") instanceof Integer) {

      shortcutIntent.putExtra(
          "EXTRAS_CHANNEL", bundleExtras.getInt("BUNDLE_EXTRAS_CHANNEL"));
      startService(shortcutIntent);
    }
    // finish runs on every path, including when no service was started.
    finish();
  }
}
