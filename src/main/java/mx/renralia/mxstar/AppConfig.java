package mx.renralia.mxstar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class AppConfig {
    public static String new_version;
    public static String base_url = "https://config-host.example/server/app.json";
    public static String server_url;
    public static String update_url;

    public static String tv_url;
    public static String video_url;
    public static String music_url;
    public static String deep_url;
    public static RequestQueue requestQueue;


    public static String telegram_web_url = "https://t.me/SampleApp_bot/play?startapp=";
    public static String open_telegram_web_url = "tg://resolve?domain=SampleApp_bot&appname=play&startapp=";

    public AppConfig(String raw_json) {
        try {
            JSONObject  config = new JSONObject(raw_json);
            update_url = config.getString("update_url");
            new_version = config.getString("new_version");
            // server_url is read last, right before the URLs derived from it, so a missing key
            // never leaves server_url set without them.
            server_url = config.getString("server_url");
            tv_url = server_url+"tv/";
            video_url = server_url+"video/";
            music_url = server_url+"music/";
            deep_url = server_url+"mx/";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The app's one Volley queue, made on first use with the application context, so every
     * request shares its threads and cache.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts as available, whether or not it is actually connected.
        return activeNetworkInfo != null;
    }
}
