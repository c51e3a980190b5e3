/*
 * Requests AppConfig.base_url once, when constructed, and passes the response body to a new
 * AppConfig; request errors are ignored and the constructor returns before any response arrives.
 */
package mx.renralia.mxstar;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class LoadDataServer {

    private Context mContext;

    public LoadDataServer(Context context){
        mContext = context;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, AppConfig.base_url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The AppConfig instance is not kept; its constructor is what consumes the
                        // response.
                        new AppConfig(response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        RequestQueue requestQueue = AppConfig.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
        // Each attempt waits up to 5 s and is retried up to 10 times, a shorter timeout than the
        // video requests use.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
