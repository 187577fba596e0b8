package fr.allano.bboxapi;

import android.content.Context;

/**
 * The box API client. For now only its initialisation, which keeps the application context and
 * the app's credentials.
 */
public class BboxApi {

    private static Context context;
    private static String appId;
    private static String appSecret;
    private static String host;

    public static void init(Context context, String appId, String appSecret, String host) {
        BboxApi.context = context.getApplicationContext();
        BboxApi.appId = appId;
        BboxApi.appSecret = appSecret;
        BboxApi.host = host;
    }
}
