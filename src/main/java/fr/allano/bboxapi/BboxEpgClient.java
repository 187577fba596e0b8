package fr.allano.bboxapi;

import android.util.JsonReader;

import fr.allano.bboxapi.callback.EpgCallback;
import fr.allano.bboxapi.callback.RecommendationCallback;
import fr.allano.bboxapi.callback.TokenCallback;
import fr.allano.bboxapi.model.Epg;
import fr.allano.bboxapi.model.RecommendationType;
import fr.allano.bboxapi.model.ViewMode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request class for EPG and recommendations
 */
public class BboxEpgClient extends BboxApiBase {

  private static final String TAG = "BboxEpgClient";

  private static BboxEpgClient instance;

  /**
   * Private constructor called by the instance getter
   *
   * @param apiUser     API user
   * @param apiPassword API password
   */
  private BboxEpgClient(String apiUser, String apiPassword) {
    user = apiUser;
    password = apiPassword;
    // The pool keeps up to 5 idle connections for 5 minutes, and each of the three timeout
    // settings is 10 seconds.
    client = new OkHttpClient.Builder().connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                 .connectTimeout(10L, TimeUnit.SECONDS)
                 .readTimeout(10L, TimeUnit.SECONDS)
                 .writeTimeout(10L, TimeUnit.SECONDS)
                 .connectionPool(new ConnectionPool(5, 5L, TimeUnit.MINUTES))
                 .build();
  }

  /**
   * Instance getter. Creates the client on first call; later calls return the existing instance
   *
   * @param apiUser     API user
   * @param apiPassword API password
   * @return Client instance
   */
  public synchronized static BboxEpgClient getInstance(String apiUser, String apiPassword) {
    // Only the first call's credentials are kept; later calls return the same instance and ignore
    // their arguments. The method is synchronized so concurrent first calls cannot build two
    // clients.
    if (null == instance) {
      instance = new BboxEpgClient(apiUser, apiPassword);
    }

    return instance;
  }

  /**
   * Parse Response as EPG List
   *
   * @param response
   * @return EPG list
   * @throws IOException
   */
  private List<Epg> parseEpgList(Response response) throws IOException {
    List<Epg> list = new ArrayList<Epg>();

    final JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream(), "UTF-8"));
    // The body must be a top-level JSON array. Each Epg constructor reads one element from the
    // reader, and an empty array gives an empty list.
    try {
      reader.beginArray();
      while (reader.hasNext()) {
        Epg epg = new Epg(reader);
        list.add(epg);
      }
      reader.endArray();
    } finally {
      // Closing the reader closes the body, so a body that fails to parse releases its connection.
      reader.close();
    }

    return list;
  }

  /**
   * Parse Response as one EPG object
   *
   * @param response
   * @return EPG
   * @throws IOException
   */
  private Epg parseEpg(Response response) throws IOException {
    final JsonReader reader = new JsonReader(new InputStreamReader(response.body().byteStream(), "UTF-8"));
    // Here the body must be a single JSON value that the Epg constructor reads whole.
    Epg epg;
    try {
      epg = new Epg(reader);
    } finally {
      reader.close();
    }

    return epg;
  }

  /**
   * Fetch current EPG for this channel
   *
   * @param channel  Channel id
   * @param mode     EPG attribute
   * @param callback Will be called on this object
   */
  public void fetchLiveEpg(final String channel, final ViewMode mode, final EpgCallback callback) {
    // The token is obtained asynchronously before the request is built. Token errors reach the
    // caller's callback unchanged.
    requestToken(new TokenCallback() {
      @Override
      public void onToken(String token) {

        // Build URL with parameters
        HttpUrl.Builder urlBuilder = HttpUrl.get(apiUrl("https://api.tv.example/v1.3/media/live"))
                                      .newBuilder()
                                      .addPathSegment(channel)
                                      .addQueryParameter("mode", mode.getValue());

        // Configure request with URL and authentication token
        Request request = new Request.Builder().url(urlBuilder.build().toString())
                                    .header("x-token", token)
                                    .build();

        // Executing request
        client.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(okhttp3.Call call, IOException e) {
            // OkHttp calls these methods on its own worker thread, not the caller's thread.
            callback.onError(e);
          }

          @Override
          public void onResponse(okhttp3.Call call, Response response) throws IOException {

            // Only 200 counts as success. Any other status, including other 2xx codes, is reported
            // with its code in the message.
            if (200 == response.code()) {
              Epg epg = parseEpg(response);

              // Return
              callback.onResult(epg);

            } else {
              callback.onError(new Exception("Error occured while getting epg (" + response.code() + ")"));
            }

            response.close();
          }
        });
      }

      @Override
      public void onError(Exception exception) {
        callback.onError(exception);
      }
    });
  }
  
  /**
   * Fetch EPG synchronously between 2 dates
   *
   * @param startDate start date (e.g. 2016-08-16T17:17:00Z)
   * @param endDate end date (e.g. 2016-08-16T20:17:00Z)
   * @param mode
   * @return EPG list
   */
  public List<Epg> fetchEpgSync(String startDate, String endDate, ViewMode mode) throws Exception {
    // Build URL with parameters
    HttpUrl.Builder urlBuilder = HttpUrl.get(apiUrl("https://api.tv.example/v1.3/media/live"))
                                   .newBuilder()
                                   .addQueryParameter("mode", mode.getValue())
                                   .addQueryParameter("startTime", startDate)
                                   .addQueryParameter("endTime", endDate);

    // Configure request with URL and authentication token
    Request request = new Request.Builder().url(urlBuilder.build().toString())
                               .header("x-token", getToken())
                               .build();

    // Executing request
    Response response = client.newCall(request).execute();

    // Check response
    if (200 == response.code()) {
      // Parse JSON
      List<Epg> epgList = parseEpgList(response);
      // The response is closed only after parsing, because parsing reads the body stream.
      response.close();
      return epgList;
    } else {
      response.close();
      // The status code is still readable after close, since it does not come from the body.
      throw new Exception("Error occured while getting epg (" + response.code() + ")");
    }
  }

  /**
   * Fetch EPG tv recommendations
   *
   * @param userId          User id in the profile
   * @param recommendations Array of Recommendation types to fetch
   * @param limit           EPG max number
   * @param callback        Will be called on this object
   */
  public void fetchRecommendations(final String userId, final RecommendationType[] recommendations,
                                         final int limit, final RecommendationCallback callback) {

    requestToken(new TokenCallback() {
      @Override
      public void onToken(String token) {

        // Put user id in body
        JSONObject jsonBody = null;
        // If building the body fails, the error goes to the callback and no request is sent.
        try {
          jsonBody = new JSONObject().put("user", userId);

          // Convert to string as post body
          RequestBody body = RequestBody.create(BboxApiBase.JSON, jsonBody.toString());

          // Build URL with parameters
          HttpUrl.Builder urlBuilder = HttpUrl.get(apiUrl("https://api.tv.example/v1.3/media/live/recommendations"))
                                        .newBuilder();

          // Add types
          StringBuilder recos = new StringBuilder();
          // Each type value is followed by a comma, and the last one is then removed: values x and
          // y give "x,y". An empty array leaves the builder empty, so the deletion is skipped.
          for (RecommendationType type : recommendations) {
            recos.append(type.getValue()).append(',');
          }

          // Remove trailing comma
          if (recos.length() > 0) {
            recos.deleteCharAt(recos.length() - 1);
          }

          // The limit is sent as plain decimal text with no range check, so zero or negative
          // values go through unchanged.
          urlBuilder.addPathSegment(recos.toString())
                       .addQueryParameter("limit", String.valueOf(limit));

          // Configure request with URL, body and authentication token
          Request request = new Request.Builder()
                                      .url(urlBuilder.build().toString())
                                      .post(body)
                                      .header("x-token", token)
                                      .build();

          // Executing request
          client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
              callback.onFailure(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {

              if (200 == response.code()) {
                // Parse EPG list
                List<Epg> list = parseEpgList(response);

                // Return
                callback.onSuccess(list);

              } else if (401 == response.code()) {
                // A 401 is reported as an empty result, not an error, so callers see it the same
                // as having no recommendations.
                callback.onSuccess(new ArrayList<Epg>());

              } else {
                callback.onFailure(
                  new Exception("Error occured while getting tv recommendations (" + response.code() + ")"));
              }

              response.close();
            }
          });
        } catch (JSONException e) {
          callback.onFailure(e);
        }
      }

      @Override
      public void onError(Exception exception) {
        callback.onFailure(exception);
      }
    });
  }
}
