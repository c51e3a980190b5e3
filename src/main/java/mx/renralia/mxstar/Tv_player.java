/*
 * Plays a live HLS stream full screen, taking its URL from the "lives" extra. onCreate sets up the
 * window and buttons, then exostarter builds the player, attaches the listener and starts playback
 * with no on-screen controller. Exit, back and destroy each stop, release and null the player, and
 * each checks for null first, so whichever runs first does the release. The listener shows the
 * progress bar during buffering and prepares the player again after an error.
 */
package mx.renralia.mxstar;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class Tv_player extends AppCompatActivity {

    PlayerView exoPlayerView;
    ExoPlayer exoPlayer;
    Uri videoURI;
    Button rotate;
    ImageView exit_button;
    ProgressBar pbar;
    RecyclerView recyclerView;
    String LIVEserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tv_player);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideNavigationBar();
        pbar = findViewById(R.id.prb);
        exoPlayerView = findViewById(R.id.player_view);
        rotate = findViewById(R.id.rotateview);
        exit_button = findViewById(R.id.exit_button);
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between sensor landscape and fixed portrait based on the orientation
                // currently in force.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        exit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exoPlayer == null) return; // a second tap before the activity ends
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
                Tv_player.this.finish(); //Stopping this activity
            }
        });

        Bundle getextras = getIntent().getExtras();
        LIVEserver = getextras.getString("lives");
        // The URL is read once here; the player reconnects to this same stream when it is prepared
        // again after an error.
        exostarter(LIVEserver);
    }
    public void exostarter(String LIVEserver)
    {
        exoPlayer = new ExoPlayer.Builder(this)
                .setHandleAudioBecomingNoisy(true)
                .build();

        // The built-in controller is off, so the rotate and exit buttons are the only on-screen
        // controls, and onTouchEvent shows and hides them.
        exoPlayerView.setUseController(false);
        exoPlayerView.requestFocus();
        exoPlayerView.setPlayer(exoPlayer);

        videoURI = Uri.parse(LIVEserver);
        MediaItem mediaItem = new MediaItem.Builder().setUri(videoURI).build();
        // The listener is attached before prepare, so the first buffering state already shows the
        // progress bar.
        exoPlayer.addListener(new Tv_player.PlayerEventListener());

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem);

        exoPlayer.setMediaSource(videoSource);
        exoPlayer.prepare();
        // Playback begins as soon as enough data is buffered.
        exoPlayer.setPlayWhenReady(true);


    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only receives touches that no view consumed; each press toggles the two
        // buttons together, and other actions are ignored but still consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (rotate.getVisibility() == View.VISIBLE) {
                    rotate.setVisibility(View.GONE);
                    exit_button.setVisibility(View.GONE);
                } else {
                    rotate.setVisibility(View.VISIBLE);
                    exit_button.setVisibility(View.VISIBLE);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops and releases the player, then still passes the key to super. A repeated back
        // finds the player already released and only reaches super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && exoPlayer != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    exoPlayer.stop();
                    exoPlayer.release();
                    exoPlayer = null;
                    finish(); //Stopping this activity
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @SuppressLint("InlinedApi")
    private void hideNavigationBar() {
        // Sticky immersive flags hide the status and navigation bars and let them return only
        // briefly after a swipe from the edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exit or back may already have released the player and set it to null.
        if(exoPlayer != null)
        {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Buffering shows the progress bar; every other state, including ready, ended and
            // idle, hides it.
            if (playbackState == Player.STATE_BUFFERING) pbar.setVisibility(View.VISIBLE);
            else pbar.setVisibility(View.GONE);
            // An idle state after an error means the stream dropped, so the player is prepared
            // again to reconnect to the live stream. A stop by exit, back or destroy has no error.
            if(playbackState == Player.STATE_IDLE && exoPlayer.getPlayerError() != null)
            {
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
            }
        }
    }
}
