/*
 * Shows the live TV channels in a two-column grid. onCreateView builds the grid, and onStart
 * either reuses the channels already held in mMenu or shows the spinner and asks AppConfig.tv_url
 * through the app's shared Volley queue. The response listener hides the spinner and hands the
 * body to parseJSON, which fills mMenu and installs a Recy_tv adapter over it.
 */
package mx.renralia.mxstar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live TV channels from AppConfig.tv_url in a two-column grid; Recy_tv opens Tv_player on a tap.
 */
public class F_tv extends Fragment {

    /**
     * Outlives the view, because MainActivity keeps one F_tv instance per tab; it is filled only
     * by parseJSON.
     */
    private final List<List_tv> mMenu = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv, container, false);
        recyclerView = view.findViewById(R.id.recyclerMenuView);
        progressBar = view.findViewById(R.id.spin_kit);
        // The grid cells do not change the RecyclerView's own size, so it can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is kept in the field, so coming back to the tab rebuilds the adapter over it
        // instead of fetching it again.
        if (!mMenu.isEmpty()) {
            // A new adapter is needed because the view, and the old adapter with it, were rebuilt
            // by onCreateView.
            recyclerView.setAdapter(new Recy_tv(getActivity(), mMenu));
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Runs only while mMenu is empty, which covers the first visit and any visit after a
            // failed or empty answer.
            loadTvList(AppConfig.tv_url);
        }
    }

    /**
     * Expects the parallel arrays "photo", "link" and "name"; a malformed answer leaves the items
     * added so far.
     */
    private void parseJSON(String json) {
        try {
            JSONObject jsonobject = new JSONObject(json);
            JSONArray image = jsonobject.getJSONArray("photo");
            JSONArray link = jsonobject.getJSONArray("link");
            JSONArray name = jsonobject.getJSONArray("name");
            // The count comes from "photo". If "link" or "name" is shorter, getString throws at
            // the first missing index, and the channels added before it stay.
            for (int s = 0; s < image.length(); s++) {
                mMenu.add(new List_tv(image.getString(s), link.getString(s), name.getString(s)));
            }
        } catch (JSONException ignored) {
        }
        // Runs even after a parse error, so the grid shows whatever mMenu holds, which may be
        // nothing.
        recyclerView.setAdapter(new Recy_tv(getActivity(), mMenu));
    }

    private void loadTvList(String url) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        parseJSON(response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The next visit to the tab tries again.
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );

        // Each attempt waits 30 s, with up to 10 retries and Volley's default backoff multiplier
        // stretching the timeout between attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }
}
