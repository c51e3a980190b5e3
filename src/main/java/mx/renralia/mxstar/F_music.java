package mx.renralia.mxstar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gauravk.audiovisualizer.visualizer.BlastVisualizer;
import com.skydoves.elasticviews.ElasticButton;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F_music extends Fragment implements ClickEvent {
    /**
     * Queue handed to the service; it is filled only in clickEventItem, and onStart reloads the
     * list only while it is still empty.
     */
    private List<List_music> mMenu;
    /**
     * Rows currently shown in the grid; it backs the Recy_music adapter and is cleared and
     * refilled on every list load.
     */
    private List<List_music> mMenuView;
    private View view;
    /**
     * Albums shown in the header list above the tracks, filled from the album arrays of a server
     * response.
     */
    private List<List_albom> mAlbom;
    private RecyclerView recyclerView;
    private MusicService musicService;
    /**
     * Becomes true in onServiceConnected; musicService is null until then, so every call into the
     * service must check this first.
     */
    private boolean mBound;
    private Timer myTimer = null;
    /**
     * Set to true from inside the first timer tick on the UI thread and back to false in onPause;
     * clickEventItem and parseJSON read it to decide whether to start the poll timer.
     */
    private boolean isTimerRunning = false;
    private TextView title;
    private TextView albomtitle;
    private TextView timelive;
    private TextView alltime;
    private TextView lyrics_text;
    private SharedPreferences sp;
    private Recy_music adaptermenu;
    private PlayPauseButton playPauseView;
    private CircularSeekBar TimeBar;
    private ElasticButton repeatbutton;
    private ElasticButton changeview;
    private ElasticButton clear_search;
    private ElasticButton change_lang;
    private RecyclerView albomrecyclerView;
    private LinearLayoutManager albomlayoutManager;
    private CircleImageView tumb;
    private CircleImageView imageqr;
    private CircleImageView albomtumb;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private EditText search;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout layouthome;
    private RelativeLayout layout_player_view;
    private RelativeLayout layout_player_list_view;
    private ScrollView lyrics_scroll;
    private FrameLayout Backgrund_color;
    /**
     * Mirror of the "musicrepeat" preference: "all", "one" or "random".
     */
    private String repeatmusic;
    /**
     * Mirror of "musicliststats": "home" for the dated online list, "savelist" for saved tracks,
     * "albom" for an opened album. It is reread from sp at most decision points, because other
     * handlers change the preference.
     */
    private String savedlist;
    /**
     * Text captured by afterTextChanged for the delayed search runnable to send.
     */
    private String searchtextkeyboard;
    /**
     * Kept in a field so the next onStart can unregister it before adding a new one.
     */
    private TextWatcher searchWatcher;
    /**
     * Row picked for the option menu as {music URL, name, image, position as text}; set by
     * optionmusicitem and read back by onoptionItemClickListener.
     */
    private String[] itdata;
    /**
     * Scroll offsets saved in onPause and onStop and replayed with scrollBy after a reload; they
     * are reset to 0 whenever a new search, mode or album starts, so the fresh list opens at the
     * top.
     */
    private int scrol_dx;
    private int scrol_dy;
    /**
     * Foreground and background colors for the QR image, taken from the last cover in
     * glidesetimage.
     */
    private int qr_color1;
    private int qr_color2;
    /**
     * Date of the moment this fragment object was created, in yyyy-MM-dd; it is not refreshed
     * later, so a fragment kept across midnight still asks for the earlier day's list.
     */
    private String dateurl = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    private String searchurl = "?q=";
    /**
     * Query for the default "home" list; since it carries the date, the cached response from one
     * day is not reused on the next.
     */
    private String newmusicurl = "?date=" + dateurl + "&new=";
    private String lyrics_server = AppConfig.music_url + "?lyrics=";
    private ElasticButton buttonleft;
    private ElasticButton buttonnext;
    private ElasticButton searchbt;
    private ElasticButton buttonsavedlist;
    private ElasticButton sort;
    private ElasticButton sharedeep;
    private PowerMenu powerMenu;
    private BlastVisualizer mVisualizer;
    /**
     * 0 means the visualizer has not yet been attached for the current track; the poll timer then
     * asks the service for the session id.
     */
    private int audioSessionId = 0;
    /**
     * True while the user is touching the lyrics, which stops the timer from auto-scrolling them.
     */
    private boolean scrolltouch = false;
    private Timer timertouch;
    /**
     * Menu background and text colors; they start as black and white and are replaced by the cover
     * colors in glidesetimage.
     */
    private int vC = 0xff000000;
    private int textvc = 0xffffffff;
    /**
     * MIN_MARGIN is used as raw pixels, while MAX_MARGIN goes through dpToPx before it becomes a
     * margin.
     */
    private static final int MIN_MARGIN = 0;
    private static final int MAX_MARGIN = 330;
    /**
     * Reflects the last finished margin animation, not one still running.
     */
    private boolean isExpanded = false;
    /**
     * Layout manager state saved in onPause and restored in onResume.
     */
    private Parcelable recyclerViewState;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        // The views are looked up again on every view creation, so all these fields point at the
        // current view hierarchy.
        view = inflater.inflate(R.layout.fragment_music, viewGroup, false);
        recyclerView = view.findViewById(R.id.recyclerMenuView);
        albomrecyclerView = view.findViewById(R.id.recyclerAlbomView);
        search = view.findViewById(R.id.search);
        playPauseView = view.findViewById(R.id.play_pause_view);
        buttonleft = view.findViewById(R.id.leftmusic);
        buttonnext = view.findViewById(R.id.nextmusic);
        buttonsavedlist = view.findViewById(R.id.savedlist);
        sort = view.findViewById(R.id.sort);
        sharedeep = view.findViewById(R.id.sharedeep);
        searchbt = view.findViewById(R.id.searchbt);
        TimeBar = view.findViewById(R.id.exo_progress);
        mVisualizer = view.findViewById(R.id.blast);
        tumb = view.findViewById(R.id.tumb_view);
        albomtumb = view.findViewById(R.id.albomtumb_view);
        progressBar = view.findViewById(R.id.spin_kit);
        title = view.findViewById(R.id.title);
        albomtitle = view.findViewById(R.id.albomtitle);
        timelive = view.findViewById(R.id.timelive);
        alltime = view.findViewById(R.id.alltime);
        repeatbutton = view.findViewById(R.id.repeat);
        layouthome = view.findViewById(R.id.layouthome);
        layout_player_view = view.findViewById(R.id.player_view);
        layout_player_list_view = view.findViewById(R.id.player_list_view);
        changeview = view.findViewById(R.id.changeview);
        lyrics_scroll = view.findViewById(R.id.lyrics_scroll);
        lyrics_text = view.findViewById(R.id.lyrics_text);
        clear_search = view.findViewById(R.id.clearsearch);
        imageqr = view.findViewById(R.id.qr_view);
        change_lang = view.findViewById(R.id.set_lang);
        Backgrund_color = view.findViewById(R.id.backgrund_color);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);


        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // This second setLayoutManager replaces the one set just above, so the track list shows as
        // a two-column grid.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The album list is built with reverse layout here, but initalbomView later swaps in a
        // one-column grid.
        albomlayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        albomrecyclerView.setLayoutManager(albomlayoutManager);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binding starts here, before any view exists; the connection arrives asynchronously, so
        // musicService stays null until onServiceConnected.
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getContext(), MusicService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The lists are created once per fragment instance, so they outlive view recreation and
        // keep the played queue across returns to this screen.
        mMenu = new ArrayList<>();
        mMenuView = new ArrayList<>();
        mAlbom = new ArrayList<>();
    }


    @Override
    public void onStart() {
        super.onStart();
        // A QR image left on screen from an earlier visit is hidden again.
        imageqr.setVisibility(View.GONE);
        // Every method that reads sp depends on this assignment, so none of them may run before
        // the first onStart.
        sp = getActivity().getSharedPreferences("music", Context.MODE_PRIVATE);
        audioSessionId = 0;
        // The activity passes a pending deep link as text; the literal string "null" means there
        // is none.
        String dataLink = ((MainActivity) getActivity()).getMyData();
        if (!dataLink.equals("null")) {
            longlink(dataLink);
        }
        String searchtext = search.getText().toString().trim();
        String savedalbomurl = sp.getString("savedalbomurl", null);
        savedlist = sp.getString("musicliststats", "home");
        // The list is loaded only while nothing has been played, so coming back after playback
        // keeps the rows already on screen.
        if (mMenu.isEmpty()) {
            // Search text that survived in the box is searched again: locally in "savelist" mode
            // or when offline, otherwise on the server.
            if (!searchtext.equals("")) {
                if (dataLink.equals("null")) {
                    if (savedlist.equals("savelist")) {
                        lastmp3list(searchtext);
                    } else if (AppConfig.isNetworkAvailable(getActivity())) {
                        loadHeroList(searchurl + Uri.encode(searchtext));
                    } else {
                        lastmp3list(searchtext);
                    }
                }

                if (clear_search.getVisibility() == View.GONE)
                    clear_search.setVisibility(View.VISIBLE);
            } else
            if (dataLink.equals("null")) {
                savedlist = sp.getString("musicliststats", "home");
                if (savedlist.equals("home")) {
                    Drawable drawable = getResources().getDrawable(R.drawable.musiclist);
                    buttonsavedlist.setBackground(drawable);
                    loadHeroList(newmusicurl);
                    glidesetalbomimage();
                } else if (savedlist.equals("savelist")) {
                    Drawable drawable = getResources().getDrawable(R.drawable.musiclistnew);
                    buttonsavedlist.setBackground(drawable);
                    lastmp3list("");
                    glidesetalbomimage();
                } else if (savedlist.equals("albom")) {
                    loadHeroList(savedalbomurl);
                    glidesetalbomimage();
                }
            }
        }


        // Touching the search box pulls the list panel back up to the top margin; returning false
        // lets the EditText still take focus and place the cursor.
        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    animateMargin(false);
                }
                return false;
            }
        });

        // Starts a microphone clip for song recognition; the timer stops it after 9.5 s, which
        // sends the clip, and stopRecording then runs on the Timer thread, not the UI thread.
        searchbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Bounce)
                        .duration(700)
                        .repeat(32)
                        .playOn(searchbt);
                startRecording();
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                }, 9500);

            }
        });

        // Emptying the box also triggers the text watcher, which reloads the default list of the
        // current mode.
        clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String search_text = search.getText().toString();
                if (!search_text.equals("")) {
                    if (clear_search.getVisibility() == View.VISIBLE) {
                        clear_search.setVisibility(View.GONE);
                        search.setText("");
                    }
                    if (layouthome.getVisibility() == View.VISIBLE) {
                        mAlbom.clear();
                        albomrecyclerView.removeAllViewsInLayout();
                        layouthome.setVisibility(View.GONE);
                    }
                    scrol_dy = 0;
                    scrol_dx = 0;
                }
            }
        });


        // Created on the main thread in onStart, so the delayed search runs on the UI thread and
        // may touch views.
        Handler handlersearch = new Handler();
        // Runs the search for searchtextkeyboard: locally in "savelist" mode or when offline,
        // otherwise on the server.
        Runnable postToServerRunnable = new Runnable() {
            @Override
            public void run() {
                if (savedlist.equals("savelist")) {
                    hideKeyboard();
                    lastmp3list(searchtextkeyboard);
                } else if (AppConfig.isNetworkAvailable(getActivity())) {
                    hideKeyboard();
                    loadHeroList(searchurl + Uri.encode(searchtextkeyboard));
                } else {
                    hideKeyboard();
                    lastmp3list(searchtextkeyboard);
                }
            }
        };

        // onStart runs again when the fragment returns, so the last start's watcher is taken off
        // first and one edit still makes one search.
        search.removeTextChangedListener(searchWatcher);
        // A new watcher is made on each onStart, so it captures that start's handler and runnable.
        searchWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String TextKeyboard = s + "";
                // Clearing the box reloads the current mode's default list.
                if (TextKeyboard.equals("")) {
                    savedlist = sp.getString("musicliststats", "home");
                    switch (savedlist) {
                        case "home":
                            loadHeroList(newmusicurl);
                            break;
                        case "savelist":
                            lastmp3list("");
                            break;
                        case "albom":
                            loadHeroList(sp.getString("savedalbomurl", null));
                            break;
                    }
                } else {

                    // Debounce delay: 3 s for a local search and 4 s when the query goes to the
                    // server. Each keystroke cancels the pending run and posts it again, so typing
                    // "a", "ab", "abc" quickly sends only "abc", 3 or 4 s after the last key.
                    int time = 3000;
                    if (!savedlist.equals("savelist") && AppConfig.isNetworkAvailable(getActivity())) {
                        time = 4000;
                    }
                    searchtextkeyboard = s + "";
                    handlersearch.removeCallbacks(postToServerRunnable);
                    handlersearch.postDelayed(postToServerRunnable, time);
                }
            }


            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // On the first change the spinner appears and the rows are cleared, which is why
            // loadHeroList skips this step for "?q=" URLs.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    recyclerView.removeAllViewsInLayout();
                }

                String search_text = search.getText().toString();
                if (!search_text.equals("")) {
                    if (clear_search.getVisibility() == View.GONE) {
                        clear_search.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (clear_search.getVisibility() == View.VISIBLE) {
                        clear_search.setVisibility(View.GONE);
                    }
                }
                // Any edit means a new result list, so the saved scroll offset is dropped.
                scrol_dy = 0;
                scrol_dx = 0;
            }
        };
        search.addTextChangedListener(searchWatcher);


        // The keyboard's search action runs the search at once and cancels any pending delayed
        // one, so the same text is not sent twice.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }

                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        recyclerView.removeAllViewsInLayout();
                    }

                    handlersearch.removeCallbacks(postToServerRunnable);
                    String searchtext = search.getText().toString().trim();
                    if (savedlist.equals("savelist")) {
                        lastmp3list(searchtext);
                    } else if (AppConfig.isNetworkAvailable(getActivity())) {
                        loadHeroList(searchurl + Uri.encode(searchtext));
                    } else {
                        lastmp3list(searchtext);
                    }
                    return true;
                }
                return false;
            }


        });

        // The bar works in whole seconds because the poll timer sets its max to the duration
        // divided by 1000.
        TimeBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {
                // Only drags by the user seek; the timer's own setProgress calls come through here
                // with fromUser false.
                if (!fromUser) return;
                // Example: a drag to 83.6 rounds to 84, the label shows "01:24" from 84,000 ms,
                // and seektomusic receives 84.
                int progres = Math.round(progress);
                int seek = progres * 1000;
                timelive.setText(stringForTime(seek));
                musicService.seektomusic(progres);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }
        });


        // The lyrics and language button belong to the other panel, so they stay hidden while the
        // list panel is shown.
        if (layout_player_list_view.getVisibility() == View.VISIBLE) {
            lyrics_scroll.setVisibility(View.GONE);
            change_lang.setVisibility(View.GONE);
        }
        playPauseView.setButtonColor(0xffffffff);
        playPauseView.setCircleColor(0xffffffff);
        playPauseView.setStrokeWidth(4.0f);
        changeview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layerview();
            }
        });

        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Bounce)
                        .duration(700)
                        .repeat(1)
                        .playOn(playPauseView);
                // When isPause() reports true the button is set with setPlay(true) and stop() is
                // called; otherwise setPlay(false) and replay(). Any exception from the service is
                // dropped.
                if (mBound) {
                    try {
                        if (musicService.isPause()) {
                            playPauseView.setPlay(true);
                            musicService.stop();
                        } else {
                            playPauseView.setPlay(false);
                            musicService.replay();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        change_lang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item_language();
            }
        });
        buttonnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBound) {
                    try {
                        musicService.next();
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        buttonleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBound) {
                    try {
                        musicService.left();
                    } catch (Exception ignored) {
                    }
                }
            }
        });


        // Switches the list mode: "savelist" goes to "home", and "home" or "albom" goes to
        // "savelist"; any other stored value changes nothing. Both branches clear "savedalbomurl",
        // so the header shows the Online or Offline label again.
        buttonsavedlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = 0;
                savedlist = sp.getString("musicliststats", "home");
                scrol_dy = 0;
                scrol_dx = 0;
                switch (savedlist) {
                    case "home":
                        id = 1;
                        break;
                    case "savelist":
                        id = 0;
                        break;
                    case "albom":
                        id = 2;
                        break;
                    default:
                        id = -1;
                        break;
                }
                switch (id) {
                    case 0:
                        SharedPreferences.Editor editor2 = sp.edit();
                        editor2.putString("musicliststats", "home");
                        editor2.putString("savedalbomurl", null);
                        editor2.apply();
                        Drawable drawable2 = getResources().getDrawable(R.drawable.musiclist);
                        buttonsavedlist.setBackground(drawable2);
                        loadHeroList(newmusicurl);
                        glidesetalbomimage();
                        break;
                    case 1:
                    case 2:
                        SharedPreferences.Editor editor1 = sp.edit();
                        editor1.putString("musicliststats", "savelist");
                        editor1.putString("savedalbomurl", null);
                        editor1.apply();
                        Drawable drawable1 = getResources().getDrawable(R.drawable.musiclistnew);
                        buttonsavedlist.setBackground(drawable1);
                        lastmp3list("");
                        glidesetalbomimage();
                        break;
                }
                // The search box is emptied so that results from the previous mode do not stay in
                // it.
                search.setText("");
            }
        });
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemsort();
            }
        });
        sharedeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemsshare();
            }
        });

        imageqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageqr.setVisibility(View.GONE);
            }
        });

        // Restores the icon for the stored repeat mode; an unknown value leaves reid at -1 and the
        // icon unchanged.
        repeatmusic = sp.getString("musicrepeat", "all");
        int reid = -1;
        switch (repeatmusic) {
            case "all":
                reid = 1;
                break;
            case "one":
                reid = 2;
                break;
            case "random":
                reid = 0;
                break;
        }
        switch (reid) {
            case 0:
                Drawable drawable1 = getResources().getDrawable(R.drawable.random);
                repeatbutton.setBackground(drawable1);
                break;
            case 1:
                Drawable drawable2 = getResources().getDrawable(R.drawable.repeatoff);
                repeatbutton.setBackground(drawable2);
                break;
            case 2:
                Drawable drawable3 = getResources().getDrawable(R.drawable.repeat);
                repeatbutton.setBackground(drawable3);
                break;
        }

        // Each tap moves the mode one step: "all" to "one", "one" to "random", "random" back to
        // "all", saving it and changing the icon.
        repeatbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatmusic = sp.getString("musicrepeat", "all");
                switch (repeatmusic) {
                    case "all":
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("musicrepeat", "one");
                        editor.apply();
                        Drawable drawable2 = getResources().getDrawable(R.drawable.repeat);
                        repeatbutton.setBackground(drawable2);
                        break;
                    case "one":
                        SharedPreferences.Editor editor1 = sp.edit();
                        editor1.putString("musicrepeat", "random");
                        editor1.apply();
                        Drawable drawable3 = getResources().getDrawable(R.drawable.random);
                        repeatbutton.setBackground(drawable3);
                        break;
                    case "random":
                        SharedPreferences.Editor editor3 = sp.edit();
                        editor3.putString("musicrepeat", "all");
                        editor3.apply();
                        Drawable drawable4 = getResources().getDrawable(R.drawable.repeatoff);
                        repeatbutton.setBackground(drawable4);
                        break;
                }

            }
        });

        // The album header stays hidden until parseJSON finds albums; tapping it clears and hides
        // it again.
        layouthome.setVisibility(View.GONE);
        layouthome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlbom.clear();
                albomrecyclerView.removeAllViewsInLayout();
                layouthome.setVisibility(View.GONE);
            }
        });

        lyrics_text.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger clears the flag at once, so auto-scroll comes back on
                        // release, or after the 6 s timer if no release arrives.
                        scrolltouch = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Pause lyric auto-scroll for 6 seconds after the user touches it
                        if (timertouch != null) timertouch.cancel();
                        scrolltouch = true;
                        timertouch = new Timer();
                        timertouch.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                scrolltouch = false;
                            }
                        }, 6000);
                        break;
                }
                // Returning false keeps the ScrollView's own touch scrolling working.
                return false;
            }
        });

        // The refresh indicator is made fully transparent, so a pull acts only as a gesture to
        // expand the list panel.
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(0x00000000);
        swipeRefreshLayout.setColorSchemeColors(0x00000000);
        swipeRefreshLayout.setProgressViewOffset(false, MIN_MARGIN, MIN_MARGIN);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                animateMargin(true);
                swipeRefreshLayout.setRefreshing(false);
                // isExpanded still holds the state from before this pull, because animateMargin
                // updates it only at the end of its animation; a pull while already expanded
                // therefore also switches the panels.
                if (isExpanded) layerview();
            }
        });

        // onStart creates the poll timer; onResume creates one only when onPause has set the field
        // to null.
        music_timer();

    }


    /**
     * Plays the tapped row. The visible list mMenuView is copied into mMenu and handed to the
     * service as its queue, so later edits to the visible list do not change what the service
     * plays. position must be a valid index into that list.
     */
    @Override
    public void clickEventItem(String urlmusic, String urlimage, int position) {

        // The service gets its own copies of the rows, so later reloads of mMenuView do not change
        // its queue.
        mMenu.clear();
        for (int i = 0; i < mMenuView.size(); i++) {
            List_music data = mMenuView.get(i);
            List_music sh = new List_music(data.getIdmusic(), data.getImageurl(), data.getMusicurl(), data.getMusicname());
            mMenu.add(sh);
        }

        // This throws if position is outside the list just copied. Callers pass the adapter
        // position, or 0 after a single-item deep link.
        List_music data = mMenu.get(position);
        // The queue has to be set before play so that next and previous have a list to move
        // through.
        musicService.Musiclist(mMenu);
        final String musicname = data.getMusicname();
        // These keys are read back by glidesetimage and lyrics_set to show the title, cover and
        // lyrics of this track.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("musicurl", urlmusic);
        editor.putInt("pos_music", position);
        editor.putString("imageurl", urlimage);
        editor.putString("music_name", musicname);
        editor.apply();
        // The fragment passes itself, as its ClickEvent, to the service.
        musicService.clickev(this);
        musicService.play(urlmusic, musicname);
        playPauseView.setPlay(true);
        // Restarts polling if it is not marked as running, so the seek bar follows the new track.
        if (!isTimerRunning) music_timer();
        hideKeyboard();
        // Playing a track lowers the list panel and hides the keyboard, uncovering the player.
        animateMargin(true);

    }

    @Override
    public void downloadmusicitem(String musicurl, String name, String musicimg, int position, int id) {
        // The row position goes along with the download, so downloadProgress can find the same row
        // later.
        musicService.download(musicurl, name, musicimg, position, id, this);
    }

    /**
     * Opens an album: album mode and the album are saved for onStart and the header, then its
     * tracks load.
     */
    @Override
    public void albomitem(String albomurl, String albomimage, String albomname) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("musicliststats", "albom");
        editor.putString("savedalbomurl", albomurl);
        editor.putString("savedalbomimg", albomimage);
        editor.putString("savedalbomname", albomname);
        editor.apply();
        // A new album opens at the top.
        scrol_dy = 0;
        scrol_dx = 0;
        loadHeroList(albomurl);
        glidesetalbomimage();
    }

    @Override
    public void optionmusicitem(String musicurl, String name, String musicimg, int position) {
        // The position is stored as text and parsed back with Integer.parseInt when a menu item is
        // chosen.
        itdata = new String[]{musicurl, name, musicimg, position + ""};
        itemoption();
    }

    private void initmenuView(List<List_music> db) {
        // The recycled holders are cleared, so rows from the previous adapter are not reused with
        // stale content.
        RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        recycledViewPool.clear();
        // A new adapter is built on every load, not only updated in place.
        adaptermenu = new Recy_music(getActivity(), db, this);
        recyclerView.setAdapter(adaptermenu);
    }

    private void updateSingleItemMenu() {
        // Replaces row 3 with a placeholder; mMenuView must have at least four rows, or set(3, …)
        // throws IndexOutOfBoundsException.
        List_music empty_menu = new List_music("0", "no", "no", "no");
        mMenuView.set(3, empty_menu);
        adaptermenu.notifyItemChanged(3);
    }

    /**
     * Each call appends one album and installs a new one-column grid and adapter over the whole
     * mAlbom list, so after the loop in parseJSON the last adapter holds every album.
     */
    private void initalbomView(String imgalbom, String linkalbom, String nameAndamount) {
        List_albom re = new List_albom(imgalbom, linkalbom, nameAndamount);
        mAlbom.add(re);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        albomrecyclerView.setLayoutManager(mLayoutManager);
        Recy_albom albumadapter = new Recy_albom(getActivity(), mAlbom, this);
        albomrecyclerView.setAdapter(albumadapter);
    }


    /**
     * Expects a JSON object with the parallel arrays "photo", "link" and "name", plus
     * "photoAlbom", "nameAlbom" and "linkAlbom", where index i of each array describes the same
     * item. Any missing key or index ends parsing through the ignored JSONException, and what was
     * built before that point stays.
     */
    private void parseJSON(String json) {
        try {
            mMenuView.clear();
            recyclerView.removeAllViewsInLayout();
            mAlbom.clear();
            albomrecyclerView.removeAllViewsInLayout();
            // Links already in the Database are put first in the list.
            ArrayList<String> arr = Database.listsaved(getActivity());
            JSONObject object = new JSONObject(json);
            //access the array items
            JSONArray photo = object.getJSONArray("photo");
            JSONArray link = object.getJSONArray("link");
            JSONArray name = object.getJSONArray("name");
            if (photo != null) {
                for (int i = 0; i < photo.length(); i++) {
                    String photoimage = photo.getString(i);
                    String muziclink = link.getString(i);
                    String musicname = name.getString(i);
                    List_music music_download_data = new List_music("0", photoimage, muziclink, musicname);
                    // Saved tracks are inserted at index 0, so they come first in reverse order.
                    // Example: links a, b, c with a and c saved give a, then a b, then c a b.
                    if (arr.contains(muziclink)) {
                        mMenuView.add(0, music_download_data);
                    } else {
                        mMenuView.add(music_download_data);
                    }
                    // On the last row the poll timer is started if it is not marked as running.
                    if (i == photo.length() - 1) {
                        if (!isTimerRunning) music_timer();
                    }
                }
                initmenuView(mMenuView);
                // Every row is kept in the view cache, so scrolling back does not rebind rows.
                recyclerView.setItemViewCacheSize(mMenuView.size());
                // Replays the offset saved in onPause or onStop, so a reload returns to roughly
                // the same place.
                recyclerView.scrollBy(scrol_dx, scrol_dy);
            }


            JSONArray photoAlbom = object.getJSONArray("photoAlbom");
            JSONArray nameAlbom = object.getJSONArray("nameAlbom");
            JSONArray linkAlbom = object.getJSONArray("linkAlbom");
            // An empty "linkAlbom" array makes getString(0) throw, so the album header then stays
            // hidden while the tracks are already shown.
            String linkalbomtext = linkAlbom.getString(0);
            if (linkalbomtext != null) {
                layouthome.setVisibility(View.VISIBLE);
                for (int i = 0; i < linkAlbom.length(); i++) {
                    String linkalbom = linkAlbom.getString(i);
                    String nameAlbomItem = nameAlbom.getString(i);
                    initalbomView(photoAlbom.getString(i), linkalbom, nameAlbomItem);
                }
            }


        } catch (JSONException ignored) {
        }

    }

    private void loadHeroList(String searchtext) {
        // The argument is a query suffix appended to AppConfig.music_url, such as searchurl plus
        // the encoded text, newmusicurl, or an album URL.
        String url = AppConfig.music_url + searchtext;
        // Search URLs skip clearing here because onTextChanged or the editor action has already
        // cleared the rows and shown the spinner.
        if (!url.contains(searchurl)) {
            recyclerView.removeAllViewsInLayout();
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // parseJSON swallows parse errors, so the spinner is hidden on any
                        // successful response.
                        parseJSON(response);
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Only successful responses get the longer cache time; errors are returned as they
                // are.
                Response<String> parsed = super.parseNetworkResponse(response);
                if (!parsed.isSuccess()) {
                    return parsed;
                }

                long now = System.currentTimeMillis();
                Cache.Entry cacheEntry = parsed.cacheEntry;
                // When the server headers give no cache entry, one is built from the raw body and
                // headers so the response can still be cached.
                if (cacheEntry == null) {
                    cacheEntry = new Cache.Entry();
                    cacheEntry.data = response.data;
                    cacheEntry.responseHeaders = response.headers;
                }

                // Cache the response for 24 hours
                cacheEntry.ttl = now + 1000 * 60 * 60 * 24;

                return Response.success(parsed.result, cacheEntry);
            }
        };


        // The queue comes from AppConfig, so these requests share one queue and one cache with the
        // other Volley calls here.
        RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());

        // 20 s timeout with one retry. A failure hides the spinner and leaves the list as it was.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(20000,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }


    /**
     * Loads the saved tracks from the Database on the calling thread, filtered by searchtext; an
     * empty string is passed for the whole list.
     */
    private void lastmp3list(String searchtext) {
        mMenuView.clear();
        recyclerView.removeAllViewsInLayout();
        mAlbom.clear();
        albomrecyclerView.removeAllViewsInLayout();
        List<List_music> arr;
        // "sort1" to "sort4" are the tags the sort menu stores; any other value falls back to
        // newest id first, the same as "sort3".
        String sort = sp.getString("sort", "sort1");
        switch (sort) {
            case "sort1":
                arr = Database.select(getActivity(), "name ASC", searchtext);
                break;
            case "sort2":
                arr = Database.select(getActivity(), "name DESC", searchtext);
                break;
            case "sort3":
                arr = Database.select(getActivity(), "id DESC", searchtext);
                break;
            case "sort4":
                arr = Database.select(getActivity(), "id ASC", searchtext);
                break;
            default:
                arr = Database.select(getActivity(), "id DESC", searchtext);
                break;
        }
        // Each row is copied, so the adapter list does not share objects with the list the
        // Database returned.
        for (int i = 0; i < arr.size(); i++) {
            List_music data = arr.get(i);
            List_music donwload_data = new List_music(data.getIdmusic(), data.getImageurl(), data.getMusicurl(), data.getMusicname());
            mMenuView.add(donwload_data);
        }
        initmenuView(mMenuView);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        // As in parseJSON, all rows are cached and the saved scroll offset is replayed.
        recyclerView.setItemViewCacheSize(mMenuView.size());
        recyclerView.scrollBy(scrol_dx, scrol_dy);
    }

    private void lyrics_set() {
        // Does nothing when the fragment is hidden or the service is not bound yet.
        if (isVisible() && mBound) {
            // The placeholder text stays if the request fails, because the error listener does
            // nothing.
            lyrics_text.setText("Please wait");
            String music_name = sp.getString("music_name", null);
            String language = sp.getString("language", "default");
            // The track name is URL-encoded into the query. The language tag is one of the codes
            // offered by item_language(), or "default".
            StringRequest stringRequest = new StringRequest(Request.Method.GET, lyrics_server + Uri.encode(music_name) + "&tr=" + language,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The raw response body is shown as the lyrics text, with no parsing.
                            lyrics_text.setText(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
            ) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    Response<String> parsed = super.parseNetworkResponse(response);
                    if (!parsed.isSuccess()) {
                        return parsed;
                    }

                    long now = System.currentTimeMillis();
                    Cache.Entry cacheEntry = parsed.cacheEntry;
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                        cacheEntry.data = response.data;
                        cacheEntry.responseHeaders = response.headers;
                    }

                    // Cache the response for 6 hours
                    cacheEntry.ttl = now + 1000 * 60 * 60 * 6;

                    return Response.success(parsed.result, cacheEntry);
                }
            };

            RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());
            stringRequest.setRetryPolicy(
                    new DefaultRetryPolicy(20000,
                            1,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Switches between the list panel and the lyrics view, chosen by whether the list panel is
     * visible now.
     */
    private void layerview() {
        if (layout_player_list_view.getVisibility() == View.VISIBLE) {
            YoYo.with(Techniques.FadeOutDown)
                    .duration(700)
                    .repeat(0)
                    .playOn(layout_player_list_view);

            YoYo.with(Techniques.Bounce)
                    .duration(700)
                    .repeat(0)
                    .playOn(layout_player_view);

            // The list panel is hidden only after 1000 ms, once the 700 ms fade-out has played;
            // hiding it at once would cut the animation short.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            layout_player_list_view.setVisibility(View.GONE);
                            lyrics_scroll.setVisibility(View.VISIBLE);
                            change_lang.setVisibility(View.VISIBLE);
                            albomtumb.setVisibility(View.GONE);
                            albomtitle.setVisibility(View.GONE);
                        }
                    }, 1000);
            Drawable drawable = getResources().getDrawable(R.drawable.up);
            changeview.setBackground(drawable);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)
                    layout_player_view.getLayoutParams();
            // In lyrics view the player is moved down by a 100 px top margin; the other branch
            // sets it back to 0.
            layoutParams2.setMargins(0, 100, 0, 0);
            layout_player_view.setLayoutParams(layoutParams2);

        } else {

            YoYo.with(Techniques.FadeInUp)
                    .duration(700)
                    .repeat(0)
                    .playOn(layout_player_list_view);

            YoYo.with(Techniques.Bounce)
                    .duration(700)
                    .repeat(0)
                    .playOn(layout_player_view);

            // Going back to the list shows it at once, with the fade-in playing on a view that is
            // already visible.
            layout_player_list_view.setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(R.drawable.down);
            changeview.setBackground(drawable);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)
                    layout_player_view.getLayoutParams();
            layoutParams2.setMargins(0, 0, 0, 0);
            layout_player_view.setLayoutParams(layoutParams2);
            lyrics_scroll.setVisibility(View.GONE);
            change_lang.setVisibility(View.GONE);
            albomtumb.setVisibility(View.VISIBLE);
            albomtitle.setVisibility(View.VISIBLE);
        }
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the MusicService instance
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            // From here on the click handlers and the poll timer can call into the service.
            musicService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            System.exit(0);
        }
    };


    /**
     * Returns the embedded cover of the audio file at filePath, decoded from the bytes that were
     * copied out before the retriever is released.
     */
    private Bitmap getAlbumArt(String filePath) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(filePath);
        byte[] imageData = null;
        if (metadataRetriever.getEmbeddedPicture() != null) {
            imageData = metadataRetriever.getEmbeddedPicture();
        }
        ByteArrayInputStream imageStream = null;
        if (imageData != null) {
            imageStream = new ByteArrayInputStream(imageData);
        }
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            // An IOException from release is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return BitmapFactory.decodeStream(imageStream);
    }

    /**
     * Returns one opaque color for a bitmap: the average of its opaque-enough pixels after a 20%
     * saturation boost, or Color.TRANSPARENT for a null bitmap or one with no such pixel.
     */
    private int getDominantColor(Bitmap bitmap) {
        if (bitmap == null) return Color.TRANSPARENT;
        final int smallerDimension = 100;
        // Scales so that the larger side becomes 100 px, keeping the aspect ratio. Example:
        // 400x200 gives ratio min(0.25, 0.5) = 0.25 and a 100x50 sample; a 50x50 bitmap is scaled
        // up to 100x100.
        float ratio = Math.min((float) smallerDimension / bitmap.getWidth(), (float) smallerDimension / bitmap.getHeight());
        int width = Math.round(ratio * bitmap.getWidth());
        int height = Math.round(ratio * bitmap.getHeight());
        Bitmap smaller = Bitmap.createScaledBitmap(bitmap, width, height, false);
        int r = 0;
        int g = 0;
        int b = 0;
        int count = 0;
        for (int x = 0; x < smaller.getWidth(); x++) {
            for (int y = 0; y < smaller.getHeight(); y++) {
                int pixel = smaller.getPixel(x, y);
                // Pixels with alpha below 125 are left out, so transparent edges do not pull the
                // average toward black.
                if (Color.alpha(pixel) < 125) continue;
                // The sums fit in an int: at most 100 * 100 * 255 = 2,550,000 per channel.
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                count++;
            }
        }
        if (count == 0) return Color.TRANSPARENT;
        r /= count;
        g /= count;
        b /= count;
        // Enhance saturation
        float[] hsv = new float[3];
        // Example: an average of (100, 50, 50) has saturation 0.5, which becomes 0.6 and is turned
        // back into a color with alpha 255.
        Color.RGBToHSV(r, g, b, hsv);
        hsv[1] *= 1.2f; // Increase saturation by 20%
        hsv[1] = Math.min(1.0f, hsv[1]); // Clamp to 1.0
        return Color.HSVToColor(255, hsv);
    }

    /**
     * Writes the embedded cover of audioFilePath as PNG to mxstar/image/<audisavetname>.img, the
     * same path glidesetimage loads for saved tracks.
     */
    private void saveAlbumArt(String audioFilePath, String audisavetname) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(audioFilePath);
        byte[] imageData = null;
        if (mediaMetadataRetriever.getEmbeddedPicture() != null) {
            imageData = mediaMetadataRetriever.getEmbeddedPicture();
        }
        ByteArrayInputStream imageStream = null;
        if (imageData != null) {
            imageStream = new ByteArrayInputStream(imageData);
        }
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // With no embedded picture myImage is null, and the exception thrown by compress inside
        // the try below is caught and printed.
        Bitmap myImage = BitmapFactory.decodeStream(imageStream);
        File savefile = new File(Environment.getExternalStorageDirectory(), "mxstar/image/" + audisavetname + ".img");
        FileOutputStream os;
        try {
            os = new FileOutputStream(savefile);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            myImage.compress(Bitmap.CompressFormat.PNG, 90, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isColorDark(int color) {
        // Uses the luma weights 0.299, 0.587 and 0.114. Example: gray (128, 128, 128) gives luma
        // 128 and darkness 1 - 128/255 ≈ 0.498, which is below 0.5 and so counts as light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }


    /**
     * Paints two backgrounds from the given color and returns that color unchanged, rebuilt from
     * its own components.
     */
    public int reverseColor(int color) {
        // Extract the alpha, red, green, and blue components of the color
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);
        drawable.setStroke(5, color);
        // The album list gets a rounded 5 px border in the full color and a fill of the same color
        // at alpha 170.
        int alpha2 = Color.argb(170, red, green, blue);
        drawable.setColor(alpha2);
        albomrecyclerView.setBackground(drawable);

        // The screen background fades from the opaque color at the top to black at the bottom.
        int[] colors = {Color.argb(0xff, red, green, blue), 0xff000000};
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        Backgrund_color.setBackground(gradientDrawable);


        return Color.argb(alpha, red, green, blue);
    }


    @Override
    public void glidesetimage() {
        // Reset so that the next poll tick attaches the visualizer to the new track's audio
        // session.
        audioSessionId = 0;
        // Runs only while the fragment is visible and a track name is saved; the title, URLs and
        // cover all come from the keys clickEventItem writes.
        if (isVisible()) {
            String music_name = sp.getString("music_name", null);
            if (music_name != null) {
                String musicurl = sp.getString("musicurl", null);
                String imageurl = sp.getString("imageurl", null);
                title.setText(music_name);
                title.setSelected(true);
                // Database.check returns "0" for a track that is not saved; otherwise its id names
                // the local cover file that saveAlbumArt wrote.
                String check_id = Database.check(musicurl, getActivity());
                Uri uri;
                if (check_id.equals("0")) {
                    uri = Uri.parse(AppConfig.music_url + imageurl);
                } else {
                    uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mxstar/image/" + check_id + ".img"));
                }

                // The cover is loaded as a Bitmap into a custom target, so the colors can be
                // worked out before it is shown.
                RequestBuilder<Bitmap> requestBuilder = Glide.with(getActivity()).asBitmap().load(uri).centerCrop();
                requestBuilder.into(new CustomTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        vC = getDominantColor(resource);
                        lyrics_text.setTextColor(vC);


                        // rc has the same value as vC; the call is made here for the backgrounds
                        // it sets.
                        int rc = reverseColor(vC);
                        int color1, color2, color3;
                        // On a dark cover the text is white with a white shadow, and on a light
                        // one black with a black shadow; the two lighter tints also swap roles,
                        // with color2 30% and color3 50% toward white on a dark cover, and the
                        // other way round on a light one.
                        if (isColorDark(vC)) {
                            lyrics_text.setShadowLayer(1.5f, -1, 1, Color.WHITE);
                            qr_color1 = Color.parseColor("#BEFFFFFF");

                            textvc = 0xffffffff;
                            // Inverse of the base color
                            int invertedColor = Color.argb(Color.alpha(rc),
                                    255 - Color.red(rc),
                                    255 - Color.green(rc),
                                    255 - Color.blue(rc));
                            color1 = invertedColor;
                            // Lighter shade of the base color, halfway to white
                            int mixedColor2 = Color.argb(Color.alpha(rc),
                                    Math.min(255, Color.red(rc) + (255 - Color.red(rc)) / 2),
                                    Math.min(255, Color.green(rc) + (255 - Color.green(rc)) / 2),
                                    Math.min(255, Color.blue(rc) + (255 - Color.blue(rc)) / 2));
                            color3 = mixedColor2;
                            // Moves each channel 30% of the way to 255. Example: rc = (40, 80,
                            // 120) gives (104, 132, 160), while the halfway tint gives (147, 167,
                            // 187).
                            int mixedColor3 = Color.argb(Color.alpha(rc),
                                    Math.min(255, Color.red(rc) + (255 - Color.red(rc)) * 30 / 100),
                                    Math.min(255, Color.green(rc) + (255 - Color.green(rc)) * 30 / 100),
                                    Math.min(255, Color.blue(rc) + (255 - Color.blue(rc)) * 30 / 100));
                            color2 = mixedColor3;
                        } else {
                            lyrics_text.setShadowLayer(1.5f, -1, 1, Color.BLACK);
                            qr_color1 = Color.parseColor("#BE000000");

                            textvc = 0xff000000;
                            // Inverse of the base color
                            int invertedColor = Color.argb(Color.alpha(rc),
                                    255 - Color.red(rc),
                                    255 - Color.green(rc),
                                    255 - Color.blue(rc));
                            color1 = invertedColor;
                            // Lighter shade of the base color, halfway to white
                            int mixedColor2 = Color.argb(Color.alpha(rc),
                                    Math.min(255, Color.red(rc) + (255 - Color.red(rc)) / 2),
                                    Math.min(255, Color.green(rc) + (255 - Color.green(rc)) / 2),
                                    Math.min(255, Color.blue(rc) + (255 - Color.blue(rc)) / 2));
                            color2 = mixedColor2;
                            int mixedColor3 = Color.argb(Color.alpha(rc),
                                    Math.min(255, Color.red(rc) + (255 - Color.red(rc)) * 30 / 100),
                                    Math.min(255, Color.green(rc) + (255 - Color.green(rc)) * 30 / 100),
                                    Math.min(255, Color.blue(rc) + (255 - Color.blue(rc)) * 30 / 100));
                            color3 = mixedColor3;
                        }


                        tumb.setImageBitmap(resource);
                        qr_color2 = vC;
                        // The seek bar and the visualizer take their colors from the cover as
                        // well.
                        TimeBar.setCircleProgressColor(vC);
                        mVisualizer.setColor(color2);

                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setCornerRadius(10);
                        drawable.setStroke(5, color2);
                        search.setBackground(drawable);
                        sharedeep.setBackgroundTintList(ColorStateList.valueOf(color2));
                        sort.setBackgroundTintList(ColorStateList.valueOf(color3));
                        searchbt.setBackgroundTintList(ColorStateList.valueOf(color3));
                        buttonsavedlist.setBackgroundTintList(ColorStateList.valueOf(color3));
                        albomtitle.setTextColor(ColorStateList.valueOf(color3));
                        changeview.setBackgroundTintList(ColorStateList.valueOf(color2));
                        clear_search.setBackgroundTintList(ColorStateList.valueOf(color3));
                        search.setHintTextColor(color3);

                    }


                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
                // Lyrics are requested right after the cover load starts, without waiting for it
                // to finish.
                lyrics_set();
            }
        }
    }


    /**
     * Sets the album header from the saved album keys; with no saved album URL it shows the app
     * logo and the label "Online" or "Offline" for the current mode.
     */
    public void glidesetalbomimage() {
        String savedalbomimg = sp.getString("savedalbomimg", null);
        String savedalbomname = sp.getString("savedalbomname", "");
        String savedalbomurl = sp.getString("savedalbomurl", null);
        savedlist = sp.getString("musicliststats", "home");
        if (savedalbomurl == null) {
            if (savedlist.equals("home")) {
                albomtitle.setText("Online");
            } else if (savedlist.equals("savelist")) {
                albomtitle.setText("Offline");
            }

            Drawable mxlogo = getResources().getDrawable(R.drawable.mxlogo);
            // The header image is loaded at 200x200 px and center-cropped.
            RequestOptions options = new RequestOptions().override(200, 200);
            Glide.with(getActivity()).load(mxlogo).
                    apply(options).
                    placeholder(R.drawable.progress_glide).
                    transition(GenericTransitionOptions.with(R.anim.zoom_in2)).
                    centerCrop().
                    into(albomtumb);
        } else {
            albomtitle.setText(savedalbomname);
            String url = AppConfig.music_url + savedalbomimg;
            RequestOptions options = new RequestOptions().override(200, 200);
            Glide.with(getActivity()).load(url).
                    apply(options).
                    placeholder(R.drawable.progress_glide).
                    transition(GenericTransitionOptions.with(R.anim.zoom_in2)).
                    centerCrop().
                    into(albomtumb);
        }
    }


    /**
     * Offers the four sort tags that lastmp3list maps to order-by clauses; the menu uses the
     * colors of the last cover.
     */
    private void itemsort() {
        List<PowerMenuItem> list = Arrays.asList(
                new PowerMenuItem("Name AZ", "sort1"),
                new PowerMenuItem("Name ZA", "sort2"),
                new PowerMenuItem("Date newer", "sort3"),
                new PowerMenuItem("Date older", "sort4")
        );

        powerMenu = new PowerMenu.Builder(getActivity())
                .addItemList(list)
                .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(textvc)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(0xff000000)
                .setMenuColor(vC)
                .setDivider(new ColorDrawable(textvc))
                .setDividerHeight(1)
                .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setOnMenuItemClickListener(onMenuItemClickListener)
                .build();
        // The menu is shown against the fragment's root view, shifted by -150 and 150 px.
        powerMenu.showAsAnchorCenter(view, -150, 150);
    }


    private OnMenuItemClickListener<PowerMenuItem> onMenuItemClickListener = new OnMenuItemClickListener<PowerMenuItem>() {
        @Override
        public void onItemClick(int position, PowerMenuItem item) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("sort", item.getTag() + "");
            editor.apply();
            // Only the saved list is reloaded at once; server lists keep the order the server
            // sent.
            if (savedlist.equals("savelist")) lastmp3list("");
            powerMenu.setSelectedPosition(position); // change selected item
            powerMenu.dismiss();
        }
    };

    private void itemoption() {
        List<PowerMenuItem> list;
        // Database.check gives "0" for a track that is not saved, so the menu offers Download;
        // otherwise it offers Remove.
        String check_id = Database.check(itdata[0], getActivity());
        if (check_id.equals("0")) {
            list = Arrays.asList(
                    new PowerMenuItem("Download", "download"),
                    new PowerMenuItem("Play Next", "playnext")
            );
        } else {
            list = Arrays.asList(
                    new PowerMenuItem("Remove", "remove"),
                    new PowerMenuItem("Play Next", "playnext")
            );
        }

        powerMenu = new PowerMenu.Builder(getActivity())
                .addItemList(list)
                .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(textvc)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(0xff000000)
                .setMenuColor(vC)
                .setDivider(new ColorDrawable(textvc))
                .setDividerHeight(1)
                .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setOnMenuItemClickListener(onoptionItemClickListener)
                .build();
        powerMenu.showAsAnchorCenter(view);
    }


    private OnMenuItemClickListener<PowerMenuItem> onoptionItemClickListener = new OnMenuItemClickListener<PowerMenuItem>() {
        @Override
        public void onItemClick(int position, PowerMenuItem item) {
            // The row is looked up by the position stored in itdata; holder is null when that row
            // is off screen.
            int itd = Integer.parseInt(itdata[3]);
            Recy_music.ViewHolder holder = (Recy_music.ViewHolder) recyclerView.findViewHolderForAdapterPosition(itd);
            // A download starts only while the row is on screen, so the icon can be switched at
            // once; Database.nextId supplies the id the download is stored under.
            if ((item.getTag() + "").equals("download") && holder != null) {
                int id = Database.nextId(getActivity());
                downloadmusicitem(itdata[0], itdata[1], itdata[2], Integer.parseInt(itdata[3]), id);
                Drawable downicon = ContextCompat.getDrawable(getActivity(), R.drawable.save);
                holder.saver.setBackground(downicon);
            }
            // Remove deletes the database entry even when the row is off screen; only the icon
            // update needs the holder.
            if ((item.getTag() + "").equals("remove")) {
                Database.delete(itdata[0], getActivity());
                if (holder != null) {
                    Drawable downicon = ContextCompat.getDrawable(getActivity(), R.drawable.unsave);
                    holder.saver.setBackground(downicon);
                }
            }

            // Play Next only stores the chosen track under the three "nextplay" keys.
            if ((item.getTag() + "").equals("playnext")) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("nextplayurlmusic", itdata[0]);
                editor.putString("nextplayname", itdata[1]);
                editor.putString("nextplayurlimg", itdata[2]);
                editor.apply();
            }

            powerMenu.setSelectedPosition(position); // change selected item
            powerMenu.dismiss();
        }
    };


    /**
     * The share entries work on the "sharedeep" preference; all but "Scan QR code" do nothing when
     * it is not set.
     */
    private void itemsshare() {
        List<PowerMenuItem> list = Arrays.asList(
                new PowerMenuItem("Share file via", "share1"),
                new PowerMenuItem("Copy link", "share2"),
                new PowerMenuItem("Get QR code", "share3"),
                new PowerMenuItem("Scan QR code", "share4"),
                new PowerMenuItem("Copy telegram", "share5"),
                new PowerMenuItem("Open telegram", "share6")
        );

        powerMenu = new PowerMenu.Builder(getActivity())
                .addItemList(list)
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(textvc)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(0xff000000)
                .setMenuColor(vC)
                .setDivider(new ColorDrawable(textvc))
                .setDividerHeight(1)
                .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setOnMenuItemClickListener(onMenuItemClickListenerQr)
                .build();
        powerMenu.showAsAnchorRightTop(view);
    }


    private OnMenuItemClickListener<PowerMenuItem> onMenuItemClickListenerQr = new OnMenuItemClickListener<PowerMenuItem>() {
        @Override
        public void onItemClick(int position, PowerMenuItem item) {
            // Sharing the file needs a saved copy: mxstar/<id>.mp3 must exist and the id must not
            // be "0".
            if ((item.getTag() + "").equals("share1")) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
                String deepmusic = sp.getString("sharedeep", null);
                if (deepmusic != null) {
                    try {
                        JSONObject json = new JSONObject(deepmusic);
                        String urlmusic = json.getString("1");
                        String str = Database.check(urlmusic, getActivity());
                        File fileWithinMyDir = new File(Environment.getExternalStorageDirectory(), "mxstar/" + str + ".mp3");
                        if (fileWithinMyDir.exists() && !str.equals("0")) {
                            Uri uri = Uri.fromFile(fileWithinMyDir);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("audio/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, "Share Sound File"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ((item.getTag() + "").equals("share2") && sp.getString("sharedeep", null) != null) {
                String deepmusic = sp.getString("sharedeep", null);
                // The stored JSON is Base64-encoded with the line breaks taken out, so it goes out
                // as one line in the "long" POST field.
                byte[] gd = deepmusic.getBytes(StandardCharsets.UTF_8);
                String linkandate = Base64.encodeToString(gd, Base64.DEFAULT).replaceAll("\\n", "");
                try {
                    JSONObject json = new JSONObject(deepmusic);
                    String urlmusic = json.getString("1");
                    String str = Database.check(urlmusic, getActivity());
                    // shortlink posts the payload and, in "copy" mode, puts the short link into
                    // the clipboard.
                    shortlink(linkandate, "copy");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ((item.getTag() + "").equals("share3") && sp.getString("sharedeep", null) != null) {
                String deepmusic = sp.getString("sharedeep", null);
                byte[] gd = deepmusic.getBytes(StandardCharsets.UTF_8);
                String linkandate = Base64.encodeToString(gd, Base64.DEFAULT).replaceAll("\\n", "");
                try {
                    JSONObject json = new JSONObject(deepmusic);
                    String urlmusic = json.getString("1");
                    String str = Database.check(urlmusic, getActivity());
                    // In "qr" mode the short link is drawn with the two colors taken from the last
                    // cover.
                    shortlink(linkandate, "qr");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ((item.getTag() + "").equals("share4")) {
                // Opens the scanner activity, which needs no stored record.
                Intent intent = new Intent(getActivity(), Qr_scaner.class);
                startActivity(intent);
            } else if ((item.getTag() + "").equals("share5") && sp.getString("sharedeep", null) != null) {
                String deepmusic = sp.getString("sharedeep", null);
                byte[] gd = deepmusic.getBytes(StandardCharsets.UTF_8);
                String linkandate = Base64.encodeToString(gd, Base64.DEFAULT).replaceAll("\\n", "");
                try {
                    JSONObject json = new JSONObject(deepmusic);
                    String urlmusic = json.getString("1");
                    String str = Database.check(urlmusic, getActivity());
                    shortlink(linkandate, "copyTel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ((item.getTag() + "").equals("share6") && sp.getString("sharedeep", null) != null) {
                String deepmusic = sp.getString("sharedeep", null);
                byte[] gd = deepmusic.getBytes(StandardCharsets.UTF_8);
                String linkandate = Base64.encodeToString(gd, Base64.DEFAULT).replaceAll("\\n", "");
                try {
                    JSONObject json = new JSONObject(deepmusic);
                    String urlmusic = json.getString("1");
                    String str = Database.check(urlmusic, getActivity());
                    shortlink(linkandate, "openTel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            powerMenu.setSelectedPosition(position); // change selected item
            powerMenu.dismiss();
        }
    };

    /**
     * Offers the language codes that lyrics_set sends as "tr"; "default" is sent as it is.
     */
    private void item_language() {
        List<PowerMenuItem> list = Arrays.asList(
                new PowerMenuItem("Default", "default"),
                new PowerMenuItem("English", "en"),
                new PowerMenuItem("Persian", "fa"),
                new PowerMenuItem("Arabic", "ar"),
                new PowerMenuItem("Spanish", "es"),
                new PowerMenuItem("Turkish", "tr")
        );

        powerMenu = new PowerMenu.Builder(getActivity())
                .addItemList(list)
                .setAnimation(MenuAnimation.SHOWUP_BOTTOM_LEFT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(textvc)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(0xff000000)
                .setMenuColor(vC)
                .setDivider(new ColorDrawable(textvc))
                .setDividerHeight(1)
                .setSelectedMenuColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                .setOnMenuItemClickListener(onLanguageItemClickListener)
                .build();
        // The menu is shown against the root view's bottom left, lifted 800 px.
        powerMenu.showAsAnchorLeftBottom(view, 0, -800);
    }

    private OnMenuItemClickListener<PowerMenuItem> onLanguageItemClickListener = new OnMenuItemClickListener<PowerMenuItem>() {
        @Override
        public void onItemClick(int position, PowerMenuItem item) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("language", item.getTag() + "");
            editor.apply();
            // The lyrics are fetched again at once in the new language.
            lyrics_set();
            powerMenu.setSelectedPosition(position); // change selected item
            powerMenu.dismiss();
        }
    };


    /**
     * Turns milliseconds into m:ss with two-digit minutes, adding hours only when there is at
     * least one. Example: 84,000 ms gives "01:24", and 3,725,000 ms gives 3725 s, which is
     * "1:02:05".
     */
    private String stringForTime(int timeMs) {
        StringBuilder mFormatBuilder;
        Formatter mFormatter;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        int totalSeconds = timeMs / 1000;

        // The minutes wrap at 60 because the hours are printed apart.
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }


    /**
     * Values of percent above 0 show and update the bar, and values above 99 hide it and mark the
     * row as saved. A row that has scrolled off screen is skipped.
     */
    @Override
    public void downloadProgress(int percent, int position) {
        // Looks up the row by adapter position, which matches only as long as the list has not
        // been reloaded since the download started.
        Recy_music.ViewHolder holder = (Recy_music.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            if (percent > 0 ) {
                if (holder.progress.getVisibility() == View.GONE) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress_text.setVisibility(View.VISIBLE);
                }
                holder.progress.setProgress(percent);
                holder.progress_text.setText(percent + "%");
            }
            if (percent > 99) {
                // The visible check makes the finishing step run once, even if several updates
                // above 99 arrive.
                if (holder.progress.getVisibility() == View.VISIBLE) {
                    holder.progress.setVisibility(View.GONE);
                    holder.progress_text.setVisibility(View.GONE);
                    Drawable downicon = ContextCompat.getDrawable(getActivity(), R.drawable.save);
                    holder.saver.setBackground(downicon);
                }
            }
        }
    }

    /**
     * Polls the service once a second on a Timer thread and hands the view work to the UI thread.
     */
    private void music_timer() {
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // isVisible is checked on the timer thread; when the fragment is hidden the tick
                // does nothing.
                if (!isVisible()) return;
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isTimerRunning = true;
                        if (mBound) {
                            if (musicService.isPlaying()) {
                                TimeBar.setMax(0);
                                long timeallmusic = musicService.Duration();
                                // The cast binds before the division, so the long duration becomes
                                // an int first and is then divided. Example: 215,000 ms gives a
                                // max of 215 seconds.
                                TimeBar.setMax((int) timeallmusic / 1000);
                                int seektimeline = musicService.updateseek();
                                TimeBar.setProgress(seektimeline / 1000);
                                alltime.setText(stringForTime((int) timeallmusic));
                                timelive.setText(stringForTime(seektimeline));
                                if (layout_player_list_view.getVisibility() == View.GONE && !scrolltouch) {
                                    // Scroll the lyrics in proportion to playback progress
                                    int totalHeight = lyrics_scroll.getChildAt(0).getBottom();
                                    float ratio = totalHeight / (float) timeallmusic;
                                    int calculate = (int) (ratio * seektimeline);
                                    lyrics_scroll.smoothScrollTo(0, calculate - 250);
                                }
                                // The visualizer is attached once per track; a reply of -1 is
                                // kept, so no further request is made until onStart or
                                // glidesetimage sets the value back to 0.
                                if (audioSessionId == 0) {
                                    audioSessionId = musicService.SessionId();
                                    if (audioSessionId != -1) {
                                        mVisualizer.setAudioSessionId(audioSessionId);
                                        // The session id is also saved under "audioSessionId".
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putInt("audioSessionId", audioSessionId);
                                        editor.apply();
                                    }
                                }
                            }
                            // The play button follows the service on every tick, even when nothing
                            // is playing, so a pause started elsewhere shows here within a second.
                            if (musicService.isPause()) {
                                playPauseView.setPlay(false);
                            } else {
                                playPauseView.setPlay(true);
                            }
                        }

                    }
                });
            }
        }, 0, 1000L);
    }


    /**
     * POSTs the payload as "long" to AppConfig.deep_url and uses the response body as the short
     * code; replace picks what to do with it: "copy", "qr", "copyTel" or "openTel". A failed
     * request shows nothing.
     */
    private void shortlink(final String idmusic, final String replace) {
        RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.deep_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (replace.equals("copy")) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied link is deep_url with "?mx=" and the code returned by the server.
                    clipboard.setPrimaryClip(ClipData.newRawUri("mxstar", Uri.parse(AppConfig.deep_url + "?mx=" + response)));
                    Toast.makeText(getActivity(), "Link copied ", Toast.LENGTH_SHORT).show();
                } else if (replace.equals("qr")) {
                    imageqr.setVisibility(View.VISIBLE);
                    Bitmap bitmap = Qr.qr(AppConfig.deep_url + "?mx=" + response, qr_color1, qr_color2);
                    imageqr.setImageBitmap(bitmap);
                } else if (replace.equals("copyTel")) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newRawUri("mxstar", Uri.parse(AppConfig.telegram_web_url + response)));
                    Toast.makeText(getActivity(), "Link copied ", Toast.LENGTH_SHORT).show();
                } else if (replace.equals("openTel")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.open_telegram_web_url + response));
                    startActivity(intent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // POST parameters
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("long", idmusic);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {

            }
        });


        requestQueue.add(stringRequest);
    }

    private void longlink(String idmusic) {
        if (idmusic.contains("mx://")) {
            idmusic = AppConfig.deep_url + "?mx=" + idmusic.replaceAll("(mx.*?mxstar/)", "");
        }
        // Only URLs on the deep-link server are posted to; anything else is dropped without a
        // message.
        if (!isDeepLinkServer(idmusic)) {
            return;
        }

        RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, idmusic, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A valid reply is Base64 of a JSON object with "1" as the track URL, "2" as
                    // the image and "3" as the name.
                    if (IsBase64Encoded(response)) {
                        byte[] s = Base64.decode(response, Base64.DEFAULT);
                        String re_user_id_push = new String(s, StandardCharsets.UTF_8);
                        JSONObject json = new JSONObject(re_user_id_push);
                        String url = json.getString("1");
                        String img = json.getString("2");
                        String name = json.getString("3");
                        // The current list is replaced by the single linked track, which is then
                        // played at position 0.
                        mMenuView.clear();
                        recyclerView.removeAllViewsInLayout();
                        mAlbom.clear();
                        albomrecyclerView.removeAllViewsInLayout();
                        List_music data = new List_music("0", img, url, name);
                        mMenuView.add(data);
                        initmenuView(mMenuView);
                        clickEventItem(url, img, 0);

                    } else {
                        Toast.makeText(getActivity(), "Expired Link", Toast.LENGTH_SHORT).show();
                    }
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A reply that decodes but is not the expected JSON is reported as an expired
                    // link as well.
                    Toast.makeText(getActivity(), "Expired Link", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // POST parameters
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The request body carries only this fixed field; the link itself is in the URL.
                params.put("mx", "mxstar");
                return params;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {

            }
        });


        requestQueue.add(stringRequest);
    }

    private boolean isDeepLinkServer(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppConfig.deep_url);
        return target.getScheme() != null && target.getHost() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * Returns true whenever Base64 decoding does not throw.
     */
    private boolean IsBase64Encoded(String str) {
        try {
            // If no exception is caught, then it is possibly a base64 encoded string
            Base64.decode(str, Base64.DEFAULT);
            return true;
        } catch (Exception fromBase64) {
            // Invalid base64 string caught
            return false;
        }
    }


    /**
     * Non-null only while a recording runs; stopRecording and a failed start set it back to null.
     */
    private MediaRecorder mediaRecorder;
    private String outputFile;

    /**
     * Records the microphone as AAC in an MPEG-4 file at 320,000 bit/s and 44,100 Hz into the file
     * from getOutputFile.
     */
    public void startRecording() {
        // A tap while a recording runs starts no second one.
        if (mediaRecorder != null) return;
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(320000);
        mediaRecorder.setAudioSamplingRate(44100);
        outputFile = getOutputFile();
        mediaRecorder.setOutputFile(outputFile);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            Toast.makeText(getActivity(), "Listening to ...", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed prepare or start the recorder is released and cleared, so the later
            // stopRecording sends nothing.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Stops the recorder, reads the whole clip into memory and posts it Base64-encoded. stop()
     * must come before the file is read, or the container is not finalized. Nothing is sent when
     * no recording is running.
     */
    public void stopRecording() {
        if (mediaRecorder == null) return;
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        byte[] audioData = readFile(outputFile);
        String encodeFile = Base64.encodeToString(audioData, Base64.DEFAULT);
        sendRecordServer(encodeFile);
    }


    /**
     * Each recording goes to the same mxstar/findtitle.temp file and replaces the previous one;
     * mkdir creates only the last folder level.
     */
    private String getOutputFile() {
        File directory = new File(Environment.getExternalStorageDirectory(), "mxstar");
        // Check if the directory exists, and if not, create it
        if (!directory.exists()) {
            directory.mkdir();
        }
        // Use the directory to create the file
        File audiofile = new File(directory, "findtitle" + ".temp");
        String savefilepath = audiofile.getAbsolutePath();
        return savefilepath;
    }

    /**
     * Reads the whole file in 1024-byte chunks. Example: 2500 bytes arrive as 1024, 1024 and 452.
     * On an IOException the bytes read so far are returned, which may be none.
     */
    private byte[] readFile(String file) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        FileInputStream f = null;
        try {
            f = new FileInputStream(file);
            int n;
            while ((n = f.read(buffer)) != -1) {
                bas.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
                bas.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bas.toByteArray();
    }

    /**
     * POSTs the Base64 clip as "token" with "find" set to "yes" to AppConfig.music_url, and
     * expects JSON with a "name" field.
     */
    private void sendRecordServer(final String postdata) {
        RequestQueue requestQueue = AppConfig.getRequestQueue(getActivity());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.music_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String nameofmusic = json.getString("name");
                    // A single space in "name" is the not-found answer; any other name goes into
                    // the search box, where the text watcher runs it as a delayed search.
                    if (nameofmusic.equals(" ")) {
                        Toast.makeText(getActivity(), "Not found", Toast.LENGTH_SHORT).show();
                    } else {
                        search.setText(nameofmusic);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        })
        {
            // POST parameters
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", postdata);
                params.put("find", "yes");
                return params;
            }
        };
        // The reply depends on the recorded clip, so it is not cached.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);

        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        10,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
    }


    /**
     * Example: 330 dp on a screen with density 2.0 gives 660 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    /**
     * Animates the list panel's top margin from its current value to MAX_MARGIN in dp when expand
     * is true, or to 0 when it is false, over 900 ms with deceleration.
     */
    private void animateMargin(boolean expand) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                layout_player_list_view.getLayoutParams();

        final int start = params.topMargin;
        final int end = expand ? dpToPx(MAX_MARGIN) : MIN_MARGIN;

        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(900);
        animator.setInterpolator(new DecelerateInterpolator());

        // The same params object is changed on each frame and set again, because changing the
        // margin alone does not trigger a new layout.
        animator.addUpdateListener(animation -> {
            params.topMargin = (int) animation.getAnimatedValue();
            layout_player_list_view.setLayoutParams(params);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end listener sets the exact target and records the new state, so isExpanded
                // changes only after the animation finishes.
                isExpanded = expand;
                params.topMargin = end;
                layout_player_list_view.setLayoutParams(params);
            }
        });
        animator.start();
        // The background changes at once, not at the end of the animation.
        setXmlBackground(expand);
    }

    /**
     * The parameter hides the field of the same name: expanded makes the panel transparent,
     * collapsed gives it the gradient drawable.
     */
    public void setXmlBackground(boolean isExpanded) {
        Drawable drawable;
        if (isExpanded) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#00000000"));
            layout_player_list_view.setBackground(colorDrawable);
        } else {
            drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gradient_backgroundup);
            layout_player_list_view.setBackground(drawable);
        }

    }


    public void hideKeyboard() {
        try {
            // requireActivity throws when the fragment is not attached, so failures are caught and
            // only printed.
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            View view = requireActivity().getCurrentFocus();
            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a return the cover colors are applied again only while the service plays; the
        // album header is refreshed whenever the service is bound.
        if (mBound) {
            if (musicService.isPlaying()) {
                glidesetimage();
            }
            glidesetalbomimage();
        }
        if (recyclerViewState != null) {
            // Restores the layout manager position saved in onPause.
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
        // The progress timer that onPause stopped starts again.
        if (myTimer == null) music_timer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // myTimer is set by onStart's music_timer, which always runs before onPause.
        myTimer.cancel();
        myTimer.purge();
        myTimer = null;
        isTimerRunning = false;
        // The visualizer is released while the screen is paused; the timer attaches it again once
        // audioSessionId is back at 0.
        if (mVisualizer != null) mVisualizer.release();
        recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        // These offsets are used by scrollBy in parseJSON and lastmp3list the next time the list
        // is reloaded.
        scrol_dy = recyclerView.computeVerticalScrollOffset();
        scrol_dx = recyclerView.computeHorizontalScrollOffset();


    }

    @Override
    public void onStop() {
        super.onStop();
        // The offsets are taken again here, in case the list moved between pause and stop.
        scrol_dy = recyclerView.computeVerticalScrollOffset();
        scrol_dx = recyclerView.computeHorizontalScrollOffset();

    }


}
