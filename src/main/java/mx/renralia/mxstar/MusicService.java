/*
 * Plays a list of tracks through one lazily built MediaPlayer and keeps a custom notification
 * whose buttons send broadcasts to Receiver. Clients bind through MusicBinder, hand over the queue
 * with Musiclist and a ClickEvent with clickev, then call play, next, left, stop and replay. Every
 * track change goes through start, which saves the current track to the "music" preferences and
 * prepares the stream, or the saved file when Database knows the URL. On completion a one-shot
 * "play next" track stored in the preferences wins, then the "musicrepeat" mode picks the next
 * index. download runs on its own thread and posts progress to the main thread.
 */
package mx.renralia.mxstar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the queue handed over by F_music with a MediaPlayer, shows the player notification whose
 * buttons reach Receiver, and saves tracks for offline use.
 */
public class MusicService extends Service {
    private static final String CHANNEL = "mxstar";
    /**
     * The player notification always uses this id. Download notifications use the track id
     * instead, so both can be shown together.
     */
    private static final int NOTIFY_ID = 1;
    private final IBinder binder = new MusicBinder();
    /**
     * The download thread posts notification and listener work here, so it runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * The current queue. position indexes into it, and every index in next, left and completed is
     * taken modulo its size.
     */
    private List<List_music> list = new ArrayList<>();
    private ClickEvent clickEvent;
    private SharedPreferences sp;
    private NotificationManager manager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset, error or release. It guards the MediaPlayer
     * calls that are invalid before preparation: duration, position, seek and isPlaying.
     */
    private boolean prepared;
    /**
     * Set by stop() and cleared by replay() or a new track; a track still preparing when it is set
     * does not start.
     */
    private boolean paused;
    private int position;
    private String url;
    private String image;
    private String name;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sp = getSharedPreferences("music", MODE_PRIVATE);
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "MxStar", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Copies the list, so later changes made by the caller do not move the queue under position.
     */
    public void Musiclist(List<List_music> musics) {
        list = new ArrayList<>(musics);
    }

    public void clickev(ClickEvent event) {
        clickEvent = event;
    }

    /**
     * When the URL is not in the queue, the cover falls back to the last saved "imageurl" and
     * position stays as it was. For example, with the queue [a, b, c], play(b) sets position 1,
     * while playing an unlisted URL keeps the old position.
     */
    public void play(String url, String name) {
        int index = indexOf(url);
        start(url, index < 0 ? sp.getString("imageurl", null) : list.get(index).getImageurl(), name, index < 0 ? position : index);
    }

    /**
     * A pending "play next" track comes first. Otherwise the index wraps: at position 2 of 3, (2 +
     * 1) % 3 = 0.
     */
    public void next() {
        if (sp.getString("nextplayurlmusic", null) != null) {
            playNext();
        } else if (!list.isEmpty()) {
            startAt((position + 1) % list.size());
        }
    }

    public void left() {
        if (!list.isEmpty()) {
            // Adding the size keeps the value non-negative: at position 0 of 3, (0 - 1 + 3) % 3 =
            // 2.
            startAt((position - 1 + list.size()) % list.size());
        }
    }

    public void stop() {
        if (player == null) return;
        paused = true;
        if (isPlaying()) player.pause();
        notification();
    }

    public void replay() {
        if (player == null) return;
        paused = false;
        // If preparation is still running, clearing paused is enough, because the prepared
        // listener then starts playback.
        if (prepared && !player.isPlaying()) player.start();
        notification();
    }

    public void close() {
        release();
        stopSelf();
    }

    /**
     * True while a track plays or is about to (not paused by stop()).
     */
    public boolean isPause() {
        return player != null && !paused;
    }

    public boolean isPlaying() {
        // prepared is checked first. It is false whenever player is null, since release clears
        // both.
        return prepared && player.isPlaying();
    }

    public void seektomusic(int seconds) {
        // The argument is in seconds and MediaPlayer expects milliseconds: 90 becomes 90000.
        if (prepared) player.seekTo(seconds * 1000);
    }

    public int Duration() {
        return prepared ? player.getDuration() : 0;
    }

    public int updateseek() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int SessionId() {
        return player == null ? -1 : player.getAudioSessionId();
    }

    /**
     * Fetches the cover first, then the audio. The database row is written only after both files
     * are complete; on an IOException both files are deleted and the download notification is
     * removed.
     */
    public void download(final String url, final String name, final String image, final int position, final int id, final ClickEvent listener) {
        new Thread(new Runnable() {
            // The last percent reported, so repeated values from small reads post nothing new.
            private int last = -1;

            @Override
            public void run() {
                File music = new File(Environment.getExternalStorageDirectory(), "mxstar/" + id + ".mp3");
                File cover = new File(Environment.getExternalStorageDirectory(), "mxstar/image/" + id + ".img");
                report(0);
                try {
                    fetch(AppConfig.music_url + image, cover, false);
                    fetch(AppConfig.music_url + url, music, true);
                    Database.insert(id, name, url, image, MusicService.this);
                    report(100);
                } catch (IOException e) {
                    music.delete();
                    cover.delete();
                    handler.post(() -> manager.cancel(id));
                }
            }

            private void fetch(String link, File file, boolean progress) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // getContentLength gives -1 when the size is unknown, and the progress is then
                    // shown as a fixed 50.
                    long length = connection.getContentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // 100 is kept for the end, after the row is stored.
                        if (progress) report(length > 0 ? (int) Math.max(1, Math.min(99, done * 100 / length)) : 50);
                    }
                } finally {
                    connection.disconnect();
                }
            }

            private void report(final int percent) {
                if (percent == last) return;
                last = percent;
                // RemoteViews updates and the listener's UI work must run on the main thread,
                // hence the post.
                handler.post(() -> {
                    downloadNotification(name, id, percent);
                    listener.downloadProgress(percent, position);
                });
            }
        }).start();
    }

    /**
     * Returns the index of the first entry with an equal URL, or -1. A null URL would throw on
     * equals only if an entry's URL were null; the comparison is made as entry.equals(url).
     */
    private int indexOf(String url) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMusicurl().equals(url)) return i;
        }
        return -1;
    }

    private void startAt(int index) {
        List_music music = list.get(index);
        start(music.getMusicurl(), music.getImageurl(), music.getMusicname(), index);
    }

    private void playNext() {
        String nexturl = sp.getString("nextplayurlmusic", null);
        String nextname = sp.getString("nextplayname", null);
        String nextimage = sp.getString("nextplayurlimg", null);
        // The keys are removed before the track starts, so the queued track plays only once.
        sp.edit().remove("nextplayurlmusic").remove("nextplayname").remove("nextplayurlimg").apply();
        int index = indexOf(nexturl);
        start(nexturl, nextimage, nextname, index < 0 ? position : index);
    }

    private void completed() {
        // An unset mode counts as "all". The order is: queued track, then "one" replays the same
        // track, then "random" or the next index with wraparound.
        String repeat = sp.getString("musicrepeat", "all");
        if (sp.getString("nextplayurlmusic", null) != null) {
            playNext();
        } else if (repeat.equals("one")) {
            start(url, image, name, position);
        } else if (!list.isEmpty()) {
            startAt(repeat.equals("random") ? random.nextInt(list.size()) : (position + 1) % list.size());
        }
    }

    /**
     * Every track change passes through here. It records the track in the fields and in the
     * preferences, where "sharedeep" holds a JSON object with keys "1", "2" and "3" for URL, image
     * and name.
     */
    private void start(String url, String image, String name, int index) {
        this.url = url;
        this.image = image;
        this.name = name;
        position = index;
        String deep = null;
        try {
            deep = new JSONObject().put("1", url).put("2", image).put("3", name).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sp.edit()
                .putString("musicurl", url)
                .putString("imageurl", image)
                .putString("music_name", name)
                .putInt("pos_music", index)
                .putString("sharedeep", deep)
                .apply();
        handler.post(() -> {
            if (clickEvent != null) clickEvent.glidesetimage();
        });

        // The player and its listeners are created once and reused for every track; only reset
        // runs per track.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> {
                prepared = true;
                // Checks paused at the moment preparation finishes, so a stop() during preparation
                // keeps the track silent.
                if (!paused) mp.start();
            });
            player.setOnCompletionListener(mp -> completed());
            // Handled errors skip the completion callback, so a dead stream does not run through
            // the whole queue.
            player.setOnErrorListener((mp, what, extra) -> {
                prepared = false;
                return true;
            });
        }
        // reset returns the player to its idle state so setDataSource is accepted again. prepared
        // is cleared because the new source is not ready yet.
        player.reset();
        prepared = false;
        paused = false;
        // "0" means the URL is not saved and is streamed from the server; any other value names
        // the local file mxstar/<id>.mp3.
        String id = Database.check(url, this);
        try {
            player.setDataSource(id.equals("0") ? AppConfig.music_url + url
                    : new File(Environment.getExternalStorageDirectory(), "mxstar/" + id + ".mp3").getPath());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        notification();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        manager.cancel(NOTIFY_ID);
    }

    private void notification() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notif_player);
        views.setTextViewText(R.id.title, name);
        views.setImageViewResource(R.id.cotroler, paused ? R.drawable.ic_play : R.drawable.ic_pause);
        views.setOnClickPendingIntent(R.id.previous, action("left", 1));
        views.setOnClickPendingIntent(R.id.cotroler, paused ? action("stop", 3) : action("play", 2));
        views.setOnClickPendingIntent(R.id.next, action("next", 4));
        views.setOnClickPendingIntent(R.id.close, action("close", 5));
        // While playing, the notification is ongoing and cannot be swiped away; once paused it
        // can. setOnlyAlertOnce keeps repeated updates silent.
        manager.notify(NOTIFY_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setCustomContentView(views)
                .setOngoing(!paused)
                .setOnlyAlertOnce(true)
                .build());
    }

    private PendingIntent action(String action, int requestCode) {
        Intent intent = new Intent(this, Receiver.class).setAction(action);
        // Each button has its own request code, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent with that code. FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void downloadNotification(String name, int id, int percent) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notif_download);
        views.setTextViewText(R.id.title, name);
        views.setProgressBar(R.id.progressBar, 100, percent, false);
        views.setTextViewText(R.id.progres_text, percent + "%");
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setCustomContentView(views)
                .setOnlyAlertOnce(true)
                .build());
    }
}
