/*
 * Plays an on-demand video with an optional side-loaded subtitle and an IMA ads loader, and
 * remembers where playback stopped. onCreate reads the "urlvideo" and "subtitle" extras, or, when
 * the URL is "resume", the URL, subtitle list and position saved in the "resumevideo" preferences,
 * then calls exostarter to build and start the player. Choosing a language releases the player and
 * calls exostarter again at the same position. Exit, back and destroy save the URL, subtitle list
 * and current position under the same keys that the resume path reads, then release the player.
 */
package mx.renralia.mxstar;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class Video_player extends AppCompatActivity {

    PlayerView exoPlayerView;
    ExoPlayer exoPlayer;
    Button rotate, subButton;
    ImageButton exit_button;
    ProgressBar pbar;
    SharedPreferences sp;
    /**
     * Both are written back on leaving, so a later resume restores the same video and subtitle
     * set.
     */
    String urlvideo, subtitlelist;
    /**
     * Kept in a field because the media source factory's provider lambda returns whatever loader
     * is stored here.
     */
    ImaAdsLoader adsLoader;


    /**
     * Key looked up in the subtitle JSON; it starts as "en" on every launch, resume included,
     * since it is not saved.
     */
    String currentLanguage = "en";
    Button languageButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();
        pbar = findViewById(R.id.prb);
        rotate = findViewById(R.id.rotateview);
        subButton = findViewById(R.id.subtitle);
        languageButton = findViewById(R.id.language_button);
        exit_button = findViewById(R.id.exit_button);
        // Holds the keys videourl, subtitlelist and videoCurrent, the last as a position in
        // milliseconds.
        sp = getSharedPreferences("resumevideo", MODE_PRIVATE);
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        exoPlayerView = findViewById(R.id.player_view);
        Bundle extras = getIntent().getExtras();
        urlvideo = extras.getString("urlvideo");
        subtitlelist = extras.getString("subtitle");
        // The resume path overrides both extras; the seek comes after exostarter because the
        // player only exists once it returns, and a missing saved position starts playback from 0.
        if (urlvideo.equals("resume")) {
            urlvideo = sp.getString("videourl", null);
            subtitlelist = sp.getString("subtitlelist", null);
            exostarter();
            exoPlayer.seekTo(sp.getInt("videoCurrent", 0));
        } else {
            exostarter();
        }

        updateButtonText();
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageMenu();
            }
        });
        exit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State is saved before release, because the position cannot be read from a
                // released player.
                SharedPreferences.Editor edi = sp.edit();
                edi.putString("videourl", urlvideo);
                edi.putString("subtitlelist", subtitlelist);

                // The position in milliseconds is cast to int, which holds up to 2,147,483,647 ms,
                // about 24.8 days.
                edi.putInt("videoCurrent", (int) exoPlayer.getCurrentPosition());
                edi.apply();

                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
                Video_player.this.finish(); //Stopping this activity
            }
        });

    }

    private void showLanguageMenu() {
        PopupMenu popupMenu = new PopupMenu(this, languageButton, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.language_menu, popupMenu.getMenu());
        // Enable icons in PopupMenu (Force Show Icons)
        try {
            // Looks through PopupMenu's declared fields for mPopup and calls
            // setForceShowIcon(true), found by reflection, on the object it holds; any failure is
            // only printed, and the menu then shows without forced icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Center align menu items text
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            // Get the menu item title
            CharSequence title = menuItem.getTitle();
            // Each title is rebuilt as a SpannableString so that a center AlignmentSpan can cover
            // its whole length, from 0 to length.
            SpannableString spannable = new SpannableString(title.toString());

            // Apply center alignment
            spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannable.length(), 0);

            // Set the styled title
            menuItem.setTitle(spannable);
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            // An item other than the three known ids leaves currentLanguage unchanged, yet the
            // player is still rebuilt below.
            int itemId = item.getItemId();
            if (itemId == R.id.menu_en) {
                currentLanguage = "en";
            } else if (itemId == R.id.menu_fa) {
                currentLanguage = "fa";
            } else if (itemId == R.id.menu_ar) {
                currentLanguage = "ar";
            }
            updateButtonText();
            // The position is read before release, since the new player starts at 0 until the seek
            // after exostarter; for example, a choice made at 754321 ms resumes at 754321 ms with
            // the new subtitle.
            int temp = (int) exoPlayer.getCurrentPosition();
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
            // restart with the new subtitle and return to the previous position
            exostarter();
            exoPlayer.seekTo(temp);
            return true;
        });
        popupMenu.show();
    }
    private void updateButtonText() {
        // Shows the code in capitals, so "fa" appears as "FA".
        languageButton.setText(currentLanguage.toUpperCase());
    }
    public void exostarter() {
        try {
            // A new ads loader is built on every call, including each language change.
            adsLoader = new ImaAdsLoader.Builder(/* context= */ this).build();
            // Both the connect and read timeouts are 60000 ms, one minute each.
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(60000)
                    .setReadTimeoutMs(60000);
            // DefaultDataSource hands http and https URIs to the HTTP factory above and opens
            // other schemes, such as file and content, itself.
            DefaultDataSource.Factory mediaDataSourceFactory = new DefaultDataSource.Factory(/* context= */ this, httpDataSourceFactory);

            // The provider ignores the ad tag URI and always returns the loader in the field; ads
            // are drawn over the player view.
            DefaultMediaSourceFactory mediaSourceFactory =
                    new DefaultMediaSourceFactory(mediaDataSourceFactory)
                            .setAdsLoaderProvider(unusedAdTagUri -> adsLoader)
                            .setAdViewProvider(exoPlayerView);

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
            // English is the preferred text language, which the track selector uses to choose a
            // subtitle track.
            DefaultTrackSelector.Parameters parameters = trackSelector.buildUponParameters()
                    .setPreferredTextLanguage("en").build(); // Set preferred text language
            trackSelector.setParameters(parameters);

            exoPlayer = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .build();

            exoPlayerView.setPlayer(exoPlayer);

            // The ads loader is bound to the player that plays the items the factory builds.
            adsLoader.setPlayer(exoPlayer);

            Uri videoUri = Uri.parse(urlvideo);
            exoPlayerView.setUseController(true);
            exoPlayerView.requestFocus();

            // subtitlelist is a JSON object keyed by language code, for example {"en": url,
            // "fa": url}. Without a list, or without the chosen language in it, the video plays
            // with no subtitle.
            JSONObject obj = new JSONObject(subtitlelist == null ? "{}" : subtitlelist);
            // Every loaded subtitle file is tagged "en" whatever currentLanguage is, matching the
            // preferred text language set above, so the selector favours it; the URL is read as
            // SubRip.
            MediaItem.SubtitleConfiguration subtitle = !obj.has(currentLanguage) ? null :
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(obj.getString(currentLanguage)))
                            .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                            .setLanguage("en")
                            .build();

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(videoUri)
                    .setSubtitleConfigurations(subtitle == null ? ImmutableList.of() : ImmutableList.of(subtitle))
                    .build();

            // Each call builds a new player, so the listener has to be added again each time.
            exoPlayer.addListener(new Video_player.PlayerEventListener());
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);

        } catch (Exception e) {
            // Any setup failure, such as malformed subtitle JSON, is only logged; the controller
            // and touch listeners below are still installed.
            Log.e("VideoActivity", "exoplayer error " + e.toString());
        }
        // The rotate, exit and language buttons appear and disappear together with the player's
        // controller.
        exoPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.VISIBLE) {
                    rotate.setVisibility(View.VISIBLE);
                    exit_button.setVisibility(View.VISIBLE);
                    languageButton.setVisibility(View.VISIBLE);
                } else {
                    rotate.setVisibility(View.GONE);
                    exit_button.setVisibility(View.GONE);
                    languageButton.setVisibility(View.GONE);
                }
            }
        });
        // Consumes every touch itself, so PlayerView's own tap handling does not run and the
        // controller is toggled here instead.
        exoPlayerView.setOnTouchListener(new View.OnTouchListener() {
            private float prevX;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        prevX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentX = event.getX();
                        float deltaX = currentX - prevX;
                        // Each move event more than 2 pixels from the previous one seeks 5
                        // seconds; for example, 10 move events each 3 pixels to the right move
                        // playback 50 seconds forward.
                        if (deltaX > 2) {
                            exoPlayer.seekTo(exoPlayer.getCurrentPosition() + 5000);
                            exoPlayerView.showController();
                        } else if (deltaX < -2) {
                            exoPlayer.seekTo(exoPlayer.getCurrentPosition() - 5000);
                            exoPlayerView.showController();
                        }
                        prevX = event.getX();
                        break;
                    // Lifting the finger toggles the controller whether or not the gesture moved,
                    // so a drag that showed it ends by hiding it.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Handle tap
                        if (exoPlayerView.isControllerVisible()) {
                            exoPlayerView.hideController();
                        } else {
                            exoPlayerView.showController();
                        }
                        break;
                }
                // Updated after every event, so the next move is compared with the latest
                // position.
                prevX = event.getX();
                return true;
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // A repeated back finds the player null, skips saving and only reaches super.
                    if (exoPlayer != null) {
                        SharedPreferences.Editor edi = sp.edit();
                        edi.putString("videourl", urlvideo);
                        edi.putString("subtitlelist", subtitlelist);

                        edi.putInt("videoCurrent", (int) exoPlayer.getCurrentPosition());
                        edi.apply();

                        exoPlayer.stop();
                        exoPlayer.release();
                        exoPlayer = null;
                        finish(); //Stopping this activity
                    }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("InlinedApi")
    private void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs the same save and release when the activity is destroyed without exit or back
        // having done so first.
        if (exoPlayer != null) {
            SharedPreferences.Editor edi = sp.edit();
            edi.putString("videourl", urlvideo);
            edi.putString("subtitlelist", subtitlelist);

            edi.putInt("videoCurrent", (int) exoPlayer.getCurrentPosition());
            edi.apply();

            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
            finish(); //Stopping this activity
        }
    }

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // The progress bar is visible only while buffering and hidden in every other state.
            if (playbackState == Player.STATE_BUFFERING) pbar.setVisibility(View.VISIBLE);
            else pbar.setVisibility(View.GONE);
        }
    }
}
