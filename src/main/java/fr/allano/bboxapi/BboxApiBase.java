package fr.allano.bboxapi;

import fr.allano.bboxapi.callback.TokenCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared part of the API clients: the app credentials (user = app_id, password = app_secret), the
 * HTTP client and the API token. The token comes from POST /v1.3/security/token with body
 * {"app_id": …, "app_secret": …}, answering {"token": …, "expires_in": seconds}, and goes in
 * the x-token header of every request.
 */
public abstract class BboxApiBase {

  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * System property that points the API at another host for runs (e.g. http://127.0.0.1:8480);
   * without it the URLs written in the code are used.
   */
  public static final String URL_PROPERTY = "bboxapi.url";

  protected String user;
  protected String password;
  protected OkHttpClient client;

  private String token;
  private long tokenExpiry;

  /**
   * The given URL, with its scheme, host and port replaced by those of the bboxapi.url property
   * when it is set.
   */
  static String apiUrl(String url) {
    String base = System.getProperty(URL_PROPERTY);
    if (base == null || base.isEmpty()) {
      return url;
    }
    HttpUrl written = HttpUrl.get(url);
    HttpUrl target = HttpUrl.get(base);
    return written.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port())
        .build().toString();
  }

  private Request tokenRequest() throws JSONException {
    JSONObject body = new JSONObject().put("app_id", user).put("app_secret", password);
    return new Request.Builder()
        .url(apiUrl("https://api.tv.example/v1.3/security/token"))
        .post(RequestBody.create(JSON, body.toString()))
        .build();
  }

  private synchronized String readToken(Response response) throws IOException, JSONException {
    try {
      if (response.code() != 200) {
        throw new IOException("Error occured while getting token (" + response.code() + ")");
      }
      JSONObject json = new JSONObject(response.body().string());
      token = json.getString("token");
      tokenExpiry = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000;
      return token;
    } finally {
      response.close();
    }
  }

  private synchronized String validToken() {
    return token != null && System.currentTimeMillis() < tokenExpiry ? token : null;
  }

  /**
   * Gives the token to the callback: the kept one while it is valid, else a new one, fetched on
   * OkHttp's thread.
   */
  protected void requestToken(final TokenCallback callback) {
    String valid = validToken();
    if (valid != null) {
      callback.onToken(valid);
      return;
    }
    try {
      client.newCall(tokenRequest()).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          callback.onError(e);
        }

        @Override
        public void onResponse(Call call, Response response) {
          String newToken;
          try {
            newToken = readToken(response);
          } catch (IOException | JSONException e) {
            callback.onError(e);
            return;
          }
          callback.onToken(newToken);
        }
      });
    } catch (JSONException e) {
      callback.onError(e);
    }
  }

  /**
   * The token, fetched on the calling thread when none is valid.
   */
  protected String getToken() throws Exception {
    String valid = validToken();
    if (valid != null) {
      return valid;
    }
    return readToken(client.newCall(tokenRequest()).execute());
  }
}
