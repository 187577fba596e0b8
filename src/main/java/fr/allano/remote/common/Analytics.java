/*
 * Keeps one process-wide instance holding a lazily created Google Analytics tracker, which is used
 * to send event and screen-view hits. The constructor builds the tracker, so sendEvent and
 * sendScreenView can use the field directly.
 */
package fr.allano.remote.common;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.allano.remote.R;

public class Analytics {

  private static Analytics instance;

  private Tracker tracker;

  private Analytics(Context context) {
    getTracker(context);
  }

  /**
   * The first caller's context builds the instance; contexts passed on later calls are ignored.
   */
  public static Analytics getInstance(Context context) {
    if (instance == null) {
      instance = new Analytics(context);
    }

    return instance;
  }

  /**
   * Gets the {@link Tracker} configured by the global tracker settings, creating it on first use.
   *
   * @return tracker
   */
  synchronized public Tracker getTracker(Context context) {
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
      tracker = analytics.newTracker(R.xml.global_tracker);
    }
    return tracker;
  }

  public void sendEvent(String category, String action, String label) {
    tracker.send(new HitBuilders.EventBuilder().setCategory(category)
        .setAction(action)
        .setLabel(label)
        .build()
    );
  }

  public void sendScreenView(String screenName) {
    // The screen name is set on the tracker before the hit is sent, so the hit is attributed to
    // that screen.
    tracker.setScreenName(screenName);
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }
}
