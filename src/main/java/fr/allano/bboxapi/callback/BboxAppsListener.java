/*
 * Gets either the box's app list or the exception that stopped it.
 */
package fr.allano.bboxapi.callback;

import fr.allano.bboxapi.model.BboxAppInfo;

import java.util.List;

public interface BboxAppsListener {

  void onAppsLoaded(List<BboxAppInfo> apps);

  void onAppsError(Exception exception);
}
