/*
 * Shows a three-column grid of video entries fetched from a server as JSON, page by page, with
 * text search, a detail card and pop-up menus. loadVideoList fetches a page and parseJSON appends
 * its entries to mMenu, stores the next page token and arms the scroll listener, which requests
 * that token's page once the grid reaches its bottom. Tapping an entry calls VideoClickEventItem,
 * which fetches that entry's links; parseJSONlink then fills playlinks, subtitlelist and the info
 * card, and the play button's menu starts Video_player with the chosen link. onPause and onStop
 * save the scroll offsets, and onStart restores them when a page was already loaded instead of
 * fetching again.
 */
package mx.renralia.mxstar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements VideoClickEvent so that Recy_video, which receives this fragment as its third
 * constructor argument, can report taps back through VideoClickEventItem.
 */
public class F_video extends Fragment implements VideoClickEvent {


    private ElasticButton clear_search;
    private RoundedImageView image_video;
    /**
     * Items for the list-choice menu, built by parseJSON from "listvideoname" and "listvideolink";
     * each tag is appended to the page URL when chosen.
     */
    private PowerMenuItem[] listvideo;
    private LinearLayoutManager layoutManager;
    private Recy_video adapter;
    /**
     * One list instance backs every Recy_video the fragment creates, so clearing it here empties
     * whichever adapter is current.
     */
    private final List<List_video> mMenu = new ArrayList<>();
    private RecyclerView recyclerView;
    private View view;
    private ProgressBar progressBar;
    private EditText search;
    /**
     * Set true by parseJSON after a page is added and false as soon as the next page is requested,
     * so reaching the bottom starts at most one request per page.
     */
    private boolean scrolend = false;
    /**
     * Play menu items from the last link response; each tag is the URL handed to Video_player.
     */
    private PowerMenuItem[] playlinks;
    private PowerMenu powerMenu, powerlistvideo;
    private ElasticButton play_video, exit_info, video_list;
    private TextView more_info;
    private CardView info_video;
    private ElasticButton resumelast;
    /**
     * Subtitle value from the last link response, passed to Video_player with every chosen link.
     */
    private String subtitlelist;
    /**
     * First element of the last page's "nextpage" array; non-null means at least one page was
     * parsed, which onStart uses to reuse mMenu instead of fetching again.
     */
    private String nextpageurl;
    private String responseId;
    /**
     * Query prefix for pages; callers append either nothing (first page), the next page token or a
     * list menu item's tag.
     */
    private String video_base_link = AppConfig.video_url + "?page=";
    /**
     * Text from the latest afterTextChanged, read by the debounced search runnable.
     */
    private String searchtextkeyboard;
    private TextWatcher searchWatcher;
    private String video_base_list = AppConfig.video_url + "?link=";
    private String video_base_search = AppConfig.video_url + "?search=";
    /**
     * Pixel scroll offsets saved on pause or stop; a non-zero vertical offset also stops parseJSON
     * from jumping to the start of a new page.
     */
    private int scrol_dy;
    private int scrol_dx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in a field because both pop-up menus use it as their anchor.
        view = inflater.inflate(R.layout.fragment_video, container, false);
        recyclerView = view.findViewById(R.id.recyclerMenuView);
        search = view.findViewById(R.id.search);
        progressBar = view.findViewById(R.id.spin_kit);
        resumelast = view.findViewById(R.id.resumelast);
        play_video = view.findViewById(R.id.playvideo);
        exit_info = view.findViewById(R.id.exitinfo);
        video_list = view.findViewById(R.id.videolist);
        image_video = view.findViewById(R.id.image_view);
        more_info = view.findViewById(R.id.infotxt);
        info_video = view.findViewById(R.id.infovideo);
        clear_search = view.findViewById(R.id.clearsearch);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // setLayoutManager replaces the manager set just above, so the list lays out as a grid of
        // three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Inflate the layout for this fragment
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The view is rebuilt when the fragment returns, so a new adapter is attached over the
        // kept mMenu and the saved offset is scrolled back.
        if (nextpageurl != null) {
            adapter = new Recy_video(getActivity(), mMenu, this);
            recyclerView.setAdapter(adapter);
            if (scrol_dy != 0) {
                recyclerView.scrollBy(scrol_dx, scrol_dy);
                // Zeroed after use so the next parseJSON may again scroll to the start of a new
                // page.
                scrol_dx = 0;
                scrol_dy = 0;
            }
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            loadVideoList(video_base_link);
        }

        // Text kept across a view rebuild still needs its clear button shown.
        if (!search.getText().toString().equals("")) {
            if (clear_search.getVisibility() == View.GONE) {
                clear_search.setVisibility(View.VISIBLE);
            }
        }
        clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!search.getText().toString().equals("")) {
                    if (clear_search.getVisibility() == View.VISIBLE) {
                        clear_search.setVisibility(View.GONE);
                        // setText("") fires the watcher, which hides the button and, 4 s later,
                        // loads the search URL with an empty query.
                        search.setText("");
                    }
                }
            }
        });
        //EnterText search
        final Handler handlersearch = new Handler();
        // Debounced search: every text change cancels this runnable and reposts it, so the request
        // runs 4 seconds after the last keystroke. A null query loads the first page; otherwise
        // the typed text is URL-encoded onto the search URL.
        final Runnable postToServerRunnable = new Runnable() {
            @Override
            public void run() {
                // loadVideoList only appends, so the old entries and their views are dropped
                // before the new request.
                mMenu.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                recyclerView.removeAllViewsInLayout();

                if (searchtextkeyboard == null) {
                    loadVideoList(video_base_link);
                } else {
                    loadVideoList(video_base_search + Uri.encode(searchtextkeyboard));
                }


            }
        };
        // onStart runs again when the fragment returns, so the last start's watcher is taken off
        // first and one edit still makes one search.
        search.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                //here progresbar visible
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (!search.getText().toString().equals("")) {
                    if (clear_search.getVisibility() == View.GONE) {
                        clear_search.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (clear_search.getVisibility() == View.VISIBLE) {
                        clear_search.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Appending "" turns the Editable into a String snapshot of the current text.
                searchtextkeyboard = s + "";
                handlersearch.removeCallbacks(postToServerRunnable);
                //here JSON request for search
                handlersearch.postDelayed(postToServerRunnable, 4000);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        };
        search.addTextChangedListener(searchWatcher);

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key submits at once: hide the keyboard, cancel the pending
                // debounce, clear the list and load the trimmed text, so "  cat " searches for
                // "cat".
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        recyclerView.removeAllViewsInLayout();
                    }
                    // cancel the pending delayed search
                    handlersearch.removeCallbacks(postToServerRunnable);
                    mMenu.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    String response_search = search.getText().toString().trim();
                    loadVideoList(video_base_search + Uri.encode(response_search));
                    return true;
                }
                return false;
            }
        });
        //scroll listener, one at a time however often onStart runs
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false only at the bottom; scroll state changes fire
                // repeatedly there, and scrolend lets just the first one request the next page.
                if (!recyclerView.canScrollVertically(1)) {
                    if (scrolend) {
                        if (nextpageurl != null) {
                            scrolend = false;
                            // The next page is requested as the page prefix plus the stored token,
                            // and its entries are appended below the current ones.
                            loadVideoList(video_base_link + nextpageurl);
                        }
                    }

                }
            }

        });
        // The resume button opens the player in "resume" mode only when the "resumevideo"
        // preferences hold a "videourl" entry.
        final SharedPreferences sp = getActivity().getSharedPreferences("resumevideo", Context.MODE_PRIVATE);
        resumelast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sp.getString("videourl", null) != null) {
                    Intent resume_video = new Intent(getActivity(), Video_player.class);
                    resume_video.putExtra("urlvideo", "resume");
                    startActivity(resume_video);
                }
            }
        });
        // The card starts hidden on every start and is shown again by parseJSONlink.
        info_video.setVisibility(View.GONE);
        exit_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info_video.setVisibility(View.GONE);
            }
        });
        play_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playlinks and listvideo stay null until their responses are parsed, so these
                // buttons do nothing before then.
                if (playlinks != null) {
                    List<PowerMenuItem> playitems = Arrays.asList(playlinks);
                    itemplay(playitems);
                }
            }
        });
        video_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listvideo != null) {
                    List<PowerMenuItem> listitems = Arrays.asList(listvideo);
                    itemVideo(listitems);
                }
            }
        });


    }

    /**
     * Appends one entry and attaches a fresh Recy_video over the whole list, so after each call
     * the grid shows every entry added so far.
     */
    private void initmenuView(String image, String url, String name, String imdb) {
        List_video itemsMenu = new List_video(image, url, name, imdb);
        mMenu.add(itemsMenu);
        adapter = new Recy_video(getActivity(), mMenu, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Expects parallel arrays indexed alike; a null or absent "photo" changes nothing, and any
     * missing or short array throws, which is swallowed while the entries added before the throw
     * stay in the list.
     */
    private void parseJSON(String json) {
        try {
            JSONObject jsonobject = new JSONObject(json);
            if (!jsonobject.isNull("photo")) {
                JSONArray image = jsonobject.getJSONArray("photo");
                JSONArray link = jsonobject.getJSONArray("link");
                JSONArray name = jsonobject.getJSONArray("name");
                JSONArray imdb = jsonobject.getJSONArray("imdb");
                JSONArray nextpage = jsonobject.getJSONArray("nextpage");
                JSONArray listnamevideo = jsonobject.getJSONArray("listvideoname");
                JSONArray listlinkvideo = jsonobject.getJSONArray("listvideolink");
                // Read before the loop, so an empty "nextpage" array throws and the page adds no
                // entries.
                nextpageurl = nextpage.getString(0);
                for (int s = 0; s < image.length(); s++) {
                    String urlImage = image.getString(s);
                    String videolink = link.getString(s);
                    String videoname = name.getString(s);
                    String videoimdb = imdb.getString(s);
                    initmenuView(urlImage, videolink, videoname, videoimdb);
                    // On the last entry of a page, scroll to the page's first entry: with 20
                    // entries already shown and 15 arriving, mMenu.size() is 35 and position 20 is
                    // shown.
                    if (s == image.length() - 1) {
                        if (mMenu.size() >= image.length()) {
                            if (scrol_dy == 0) {
                                recyclerView.scrollToPosition(mMenu.size() - image.length());
                                // Arms the scroll listener only when no saved offset is pending,
                                // since the jump above is skipped too.
                                scrolend = true;
                            }
                        }
                    }
                }
                // Replaced on every page, so the list menu offers the lists from the latest
                // response only.
                listvideo = new PowerMenuItem[listnamevideo.length()];
                for (int i = 0; i < listnamevideo.length(); i++) {
                    String listlink = listlinkvideo.getString(i);
                    String listname = listnamevideo.getString(i);
                    listvideo[i] = new PowerMenuItem(listname, listlink);
                }

            }

        } catch (JSONException ignored) {


        }

    }

    /**
     * Reads parallel "link" and "name" arrays plus "more_text" and "subtitle"; a missing key
     * throws before the card is shown, and a throw before playlinks is reassigned leaves the
     * previous entry's links in place.
     */
    private void parseJSONlink(String json) {
        try {
            JSONObject jsonobject = new JSONObject(json);
            JSONArray link = jsonobject.getJSONArray("link");
            JSONArray name = jsonobject.getJSONArray("name");
            String more_text = jsonobject.getString("more_text");
            subtitlelist = jsonobject.getString("subtitle");
            // Allocated before the loop, so a short "name" array leaves playlinks partly filled
            // with nulls once the exception is caught.
            playlinks = new PowerMenuItem[link.length()];
            if (link != null) {
                for (int i = 0; i < link.length(); i++) {
                    String urlName = link.getString(i);
                    String nameItem = name.getString(i);
                    playlinks[i] = new PowerMenuItem(nameItem, urlName);

                }
            }
            // The card is filled and shown only after every link item is parsed, with a 700 ms
            // bounce.
            more_info.setText(more_text);

            info_video.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.BounceIn)
                    .duration(700)
                    .repeat(0)
                    .playOn(info_video);


        } catch (JSONException ignored) {
        }
    }


    /**
     * Appends the response to mMenu; callers that want a fresh list clear mMenu first. On an
     * error the progress bar is hidden and the list stays as it was.
     */
    private void loadVideoList(String url) {
        // The spinner shows while the request runs; the listener and error listener both hide it.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Volley delivers the response on the main thread, so parseJSON can touch
                        // the views directly.
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                        parseJSON(response);

                    }
                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );

        // The request goes on the app's one queue. Each attempt waits up to 30 s and is retried up
        // to 10 times.
        RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Same request setup as loadVideoList, but the body goes to parseJSONlink and the spinner is
     * hidden only after parsing.
     */
    private void loadVideoLinkList(String url) {
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseJSONlink(response);
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );

        // Same queue and 30 s by 10 retry policy as the page requests.
        RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    /**
     * Hides the previous entry's card, requests this entry's links with its link appended to the
     * link prefix, and loads its image center-cropped into the card while the request runs.
     */
    @Override
    public void VideoClickEventItem(String videolink, String imageitem) {
        if (info_video.getVisibility() == View.VISIBLE) {
            info_video.setVisibility(View.GONE);
        }
        loadVideoLinkList(video_base_list + videolink);
        Glide.with(getActivity()).load(imageitem).centerCrop().into(image_video);
    }


    /**
     * Starts Video_player with the chosen tag as "urlvideo" and the last parsed subtitle;
     * concatenating "" turns a null tag into the text "null".
     */
    private OnMenuItemClickListener<PowerMenuItem> onMenuItemClickListener = new OnMenuItemClickListener<PowerMenuItem>() {
        @Override
        public void onItemClick(int position, PowerMenuItem item) {
            Intent video = new Intent(getActivity(), Video_player.class);
            video.putExtra("urlvideo", item.getTag() + "");
            video.putExtra("subtitle", subtitlelist);
            startActivity(video);
            // powerMenu is the menu itemplay built, the only one this listener is attached to.
            powerMenu.setSelectedPosition(position); // change selected item
            powerMenu.dismiss();

        }
    };
    /**
     * Choosing a list empties the grid and loads that list's tag through the page prefix, so its
     * entries replace the current ones.
     */
    private OnMenuItemClickListener<PowerMenuItem> onMenuVideoItemClickListener = new OnMenuItemClickListener<PowerMenuItem>() {
        @Override
        public void onItemClick(int position, PowerMenuItem item) {
            mMenu.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            recyclerView.removeAllViewsInLayout();
            loadVideoList(video_base_link + item.getTag() + "");
            powerlistvideo.setSelectedPosition(position); // change selected item
            powerlistvideo.dismiss();

        }
    };

    /**
     * Builds a new menu from the current play links on every press and centers it on the
     * fragment's root view.
     */
    private void itemplay(List<PowerMenuItem> items) {
        powerMenu = new PowerMenu.Builder(getActivity())
                .addItemList(items)
                .setAnimation(MenuAnimation.SHOWUP_BOTTOM_RIGHT) // Animation start point (BOTTOM | RIGHT).
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(getActivity(), android.R.color.background_light))
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(Color.BLUE)
                .setMenuColor(Color.BLACK)
                .setWidth(500)
                .setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.darker_gray)))
                .setDividerHeight(1)
                .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setOnMenuItemClickListener(onMenuItemClickListener)
                .build();
        powerMenu.showAsAnchorCenter(view);
    }

    /**
     * Builds a new list menu on every press, with its own click listener, from the items of the
     * latest page.
     */
    private void itemVideo(List<PowerMenuItem> items) {
        powerlistvideo = new PowerMenu.Builder(getActivity())
                .addItemList(items)
                .setAnimation(MenuAnimation.SHOWUP_BOTTOM_LEFT) // Animation start point (BOTTOM | LEFT).
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(getActivity(), android.R.color.background_light))
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(Color.BLUE)
                .setMenuColor(Color.BLACK)
                .setWidth(500)
                .setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.darker_gray)))
                .setDividerHeight(1)
                .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setOnMenuItemClickListener(onMenuVideoItemClickListener)
                .build();
        // Offsets right-align the menu and lift it above the anchor: with a 1080 by 1920 root and
        // a 500 by 600 menu, x is 580 and y is -(160) - 600 = -760.
        powerlistvideo.showAsDropDown(view, view.getMeasuredWidth() - powerlistvideo.getContentViewWidth(), -(view.getMeasuredHeight() / 12) - powerlistvideo.getContentViewHeight());

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Offsets are saved on pause and again on stop, so the later value is the one onStart
        // restores.
        scrol_dy = recyclerView.computeVerticalScrollOffset();
        scrol_dx = recyclerView.computeHorizontalScrollOffset();
    }

    @Override
    public void onStop() {
        super.onStop();
        scrol_dy = recyclerView.computeVerticalScrollOffset();
        scrol_dx = recyclerView.computeHorizontalScrollOffset();
    }
}
