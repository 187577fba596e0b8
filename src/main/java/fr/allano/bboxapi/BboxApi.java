package fr.allano.bboxapi;

import android.content.Context;
import android.util.JsonReader;

import fr.allano.bboxapi.callback.BboxAppsListener;
import fr.allano.bboxapi.callback.SessionIdCallback;
import fr.allano.bboxapi.callback.TokenCallback;
import fr.allano.bboxapi.model.BboxAppInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The box API: the apps installed on the box and the session id that its protected resources
 * (app logos) ask for in the x-sessionid header.
 * <ul>
 * <li>POST /v1.3/box/session (x-token) answers {"sessionId": …}</li>
 * <li>GET /v1.3/box/apps (x-sessionid) answers a JSON array of apps (see BboxAppInfo)</li>
 * </ul>
 * Requests carry a tag ("session", "apps") that cancelRequest takes.
 */
public class BboxApi extends BboxApiBase {

  private static BboxApi instance;

  private String sessionId;

  private BboxApi(String appId, String appSecret) {
    user = appId;
    password = appSecret;
    client = new OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .build();
  }

  /**
   * Sets the API up with the app credentials. A non-null callback also gets a session id opened.
   */
  public static synchronized BboxApi initialize(Context context, String appId, String appSecret,
      SessionIdCallback callback) {
    if (instance == null) {
      instance = new BboxApi(appId, appSecret);
    }
    if (callback != null) {
      instance.requestSessionId(callback);
    }
    return instance;
  }

  /**
   * The API set up by initialize, or null before it.
   *
   * @param newSession true drops the kept session id, so that the next request opens another
   */
  public static synchronized BboxApi getInstance(boolean newSession) {
    if (instance != null && newSession) {
      instance.setSessionId(null);
    }
    return instance;
  }

  private synchronized void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  private synchronized String getSessionId() {
    return sessionId;
  }

  /**
   * Cancels the queued or running requests carrying this tag.
   */
  public void cancelRequest(String tag) {
    for (Call call : client.dispatcher().queuedCalls()) {
      if (tag.equals(call.request().tag())) {
        call.cancel();
      }
    }
    for (Call call : client.dispatcher().runningCalls()) {
      if (tag.equals(call.request().tag())) {
        call.cancel();
      }
    }
  }

  /**
   * Gives the kept session id, or opens one on the box.
   */
  public void requestSessionId(final SessionIdCallback callback) {
    final String kept = getSessionId();
    if (kept != null) {
      callback.onSuccess(kept);
      return;
    }
    requestToken(new TokenCallback() {
      @Override
      public void onToken(String token) {
        Request request = new Request.Builder()
            .url(apiUrl("https://api.tv.example/v1.3/box/session"))
            .post(RequestBody.create(JSON, "{}"))
            .header("x-token", token)
            .tag("session")
            .build();
        client.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            callback.onFailure(e);
          }

          @Override
          public void onResponse(Call call, Response response) {
            String newSession;
            try {
              if (response.code() != 200) {
                throw new IOException("Error occured while opening a session (" + response.code() + ")");
              }
              newSession = new JSONObject(response.body().string()).getString("sessionId");
            } catch (IOException | JSONException e) {
              callback.onFailure(e);
              return;
            } finally {
              response.close();
            }
            setSessionId(newSession);
            callback.onSuccess(newSession);
          }
        });
      }

      @Override
      public void onError(Exception exception) {
        callback.onFailure(exception);
      }
    });
  }

  /**
   * Lists the apps installed on the box. The listener is called on OkHttp's thread.
   */
  public void getApps(final BboxAppsListener listener) {
    requestSessionId(new SessionIdCallback() {
      @Override
      public void onSuccess(String session) {
        Request request = new Request.Builder()
            .url(apiUrl("https://api.tv.example/v1.3/box/apps"))
            .header("x-sessionid", session)
            .tag("apps")
            .build();
        client.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            listener.onAppsError(e);
          }

          @Override
          public void onResponse(Call call, Response response) {
            List<BboxAppInfo> apps = new ArrayList<>();
            try {
              if (response.code() != 200) {
                // A refused session is forgotten, so the next call opens another.
                setSessionId(null);
                throw new IOException("Error occured while getting apps (" + response.code() + ")");
              }
              JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream(), "UTF-8"));
              reader.beginArray();
              while (reader.hasNext()) {
                apps.add(new BboxAppInfo(reader));
              }
              reader.endArray();
              reader.close();
            } catch (IOException | RuntimeException e) {
              listener.onAppsError(e);
              return;
            } finally {
              response.close();
            }
            listener.onAppsLoaded(apps);
          }
        });
      }

      @Override
      public void onFailure(Exception exception) {
        listener.onAppsError(exception);
      }
    });
  }
}
