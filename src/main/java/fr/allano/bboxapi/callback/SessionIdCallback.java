/*
 * Receives a box session id from requestSessionId, or the failure reason.
 */
package fr.allano.bboxapi.callback;

public interface SessionIdCallback {

  void onSuccess(String sessionId);

  void onFailure(Exception exception);
}
