/*
 * Takes a list of recommended Epg entries, or the failure's exception.
 */
package fr.allano.bboxapi.callback;

import fr.allano.bboxapi.model.Epg;

import java.util.List;

public interface RecommendationCallback {

  void onSuccess(List<Epg> epgList);

  void onFailure(Exception exception);
}
