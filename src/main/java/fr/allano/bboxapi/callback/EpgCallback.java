/*
 * Takes one Epg result, or the exception that prevented it.
 */
package fr.allano.bboxapi.callback;

import fr.allano.bboxapi.model.Epg;

public interface EpgCallback {

  void onResult(Epg epg);

  void onError(Exception exception);
}
