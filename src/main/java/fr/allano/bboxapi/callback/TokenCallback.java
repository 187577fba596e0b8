/*
 * Receives an API token from requestToken, or the error that stopped it.
 */
package fr.allano.bboxapi.callback;

public interface TokenCallback {

  void onToken(String token);

  void onError(Exception exception);
}
