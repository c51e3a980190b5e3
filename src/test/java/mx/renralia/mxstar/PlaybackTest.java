/*
 * Robolectric tests of playback driven through the list, the player buttons, notification
 * PendingIntents and phone-state broadcasts. Setup waits until the list holds five tracks, then
 * keeps the "music" SharedPreferences and Host's MusicService. Most assertions read what the app
 * writes to those preferences, such as music_name, musicurl, pos_music, sharedeep, musicrepeat and
 * the next-play keys. trackEnds advances the main looper far enough for a track to finish, so the
 * service's end-of-track handling can be observed.
 */
package mx.renralia.mxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skydoves.powermenu.PowerMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PlaybackTest {
    /**
     * The adapter order by position: row 1 is Golden-Hour and row 3 is Blue-River, and previous
     * from row 0 wraps to Desert-Wind. The list is also the allowed set for a random pick.
     */
    private static final List<String> NAMES = List.of("Silent-Rain", "Golden-Hour", "Night-Lights", "Blue-River", "Desert-Wind");
    private MainActivity main;
    private RecyclerView list;
    private SharedPreferences sp;
    private MusicService service;

    @Before
    public void launch() throws Exception {
        Host.start();
        main = Host.launch().get();
        list = main.findViewById(R.id.recyclerMenuView);
        // Rows are addressed only by index, so the test waits up to 30000 ms until all five are in
        // the adapter.
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5, 30000);
        sp = main.getSharedPreferences("music", Context.MODE_PRIVATE);
        service = Host.musicService;
    }

    private Recy_music.ViewHolder row(int i) {
        // Returns null for a position that is not laid out, which is why optionPick scrolls first.
        return (Recy_music.ViewHolder) list.findViewHolderForAdapterPosition(i);
    }

    /**
     * Reads the name only after the service reports playing, so it never returns the previous
     * track while a switch is still in progress.
     */
    private String playing() {
        Host.idleUntil(() -> service.isPlaying(), 5000);
        return sp.getString("music_name", null);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Host.idleUntil(() -> true, 0);
    }

    private void trackEnds() {
        // 3500 ms of simulated main-looper time, long enough for the current track to end and the
        // next-track logic to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
    }

    /**
     * Scrolls the row into view, opens its option menu, then clicks the item in F_music's private
     * powerMenu; item 1 queues the row to play next.
     */
    private void optionPick(int row, int item) throws Exception {
        list.scrollToPosition(row);
        Host.idleUntil(() -> row(row) != null, 5000);
        row(row).itemoption.performClick();
        Host.idleUntil(() -> true, 0);
        Field f = F_music.class.getDeclaredField("powerMenu");
        f.setAccessible(true);
        PowerMenu menu = (PowerMenu) f.get(main.getSupportFragmentManager().findFragmentById(R.id.container));
        menu.getMenuListView().performItemClick(null, item, 0);
    }

    @Test
    public void tapPlaysRowAndStoresTrack() throws Exception {
        row(1).name.performClick();
        assertEquals("Golden-Hour", playing());
        assertEquals("Golden-Hour", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals("files/audio/golden-hour.mp3", sp.getString("musicurl", null));
        assertEquals("files/img/golden-hour.png", sp.getString("imageurl", null));
        // pos_music is the adapter position of the tapped row: row 1, so 1.
        assertEquals(1, sp.getInt("pos_music", -1));
        JSONObject deep = new JSONObject(sp.getString("sharedeep", null));
        assertEquals("files/audio/golden-hour.mp3", deep.getString("1"));
        assertEquals("files/img/golden-hour.png", deep.getString("2"));
        assertEquals("Golden-Hour", deep.getString("3"));
    }

    @Test
    public void nextPreviousWrapAndRepeatModes() {
        row(0).image.performClick();
        assertEquals("Silent-Rain", playing());
        // From row 0, previous wraps to the last row (4), next wraps back to 0, and a track end in
        // the default mode moves on to row 1.
        click(R.id.leftmusic);
        assertEquals("Desert-Wind", playing());
        click(R.id.nextmusic);
        assertEquals("Silent-Rain", playing());
        trackEnds();
        assertEquals("Golden-Hour", playing());

        // Each repeat press cycles musicrepeat through "one", "random" and then "all". In "one" a
        // track end replays the same track, and in "random" the result is only checked to be one
        // of the five names.
        click(R.id.repeat);
        assertEquals("one", sp.getString("musicrepeat", null));
        trackEnds();
        assertEquals("Golden-Hour", playing());

        click(R.id.repeat);
        assertEquals("random", sp.getString("musicrepeat", null));
        trackEnds();
        assertTrue(NAMES.contains(playing()));
        click(R.id.repeat);
        assertEquals("all", sp.getString("musicrepeat", null));
    }

    @Test
    public void playNextPlaysAfterCurrentOrOnNextThenClears() throws Exception {
        row(0).name.performClick();
        assertEquals("Silent-Rain", playing());
        // Queuing row 3 stores its name, and the queued track plays when the current one ends;
        // nextplayurlmusic is then cleared.
        optionPick(3, 1);
        assertEquals("Blue-River", sp.getString("nextplayname", null));
        trackEnds();
        assertEquals("Blue-River", playing());
        assertNull(sp.getString("nextplayurlmusic", null));

        optionPick(1, 1);
        // Pressing next while a track is queued plays the queued track at once and clears it. The
        // following track end continues from that track, so Golden-Hour is followed by
        // Night-Lights.
        click(R.id.nextmusic);
        assertEquals("Golden-Hour", playing());
        assertNull(sp.getString("nextplayurlmusic", null));
        trackEnds();
        assertEquals("Night-Lights", playing());
    }

    @Test
    public void playPauseButtonPausesAndResumes() {
        row(2).name.performClick();
        assertEquals("Night-Lights", playing());
        main.findViewById(R.id.play_pause_view).performClick();
        assertFalse(service.isPlaying());
        main.findViewById(R.id.play_pause_view).performClick();
        assertTrue(service.isPlaying());
        assertEquals("Night-Lights", sp.getString("music_name", null));
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.idleUntil(() -> true, 0);
    }

    /**
     * FLAG_NO_CREATE returns only a PendingIntent that already exists with the same request code
     * and intent, and returns null otherwise, so send() fails unless the app registered this
     * action under this code. The codes are left 1, play 2, stop 3, next 4 and close 5.
     */
    private void notificationButton(String action, int code) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent.getBroadcast(app, code, new Intent(app, Receiver.class).setAction(action),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        Host.idleUntil(() -> true, 0);
    }

    @Test
    public void notificationButtonsAndRingingPhoneDriveService() throws Exception {
        row(0).name.performClick();
        assertEquals("Silent-Rain", playing());
        // While playing, "play" pauses and "stop" resumes; the assertions pin down that behaviour.
        notificationButton("play", 2);
        assertFalse(service.isPlaying());
        notificationButton("stop", 3);
        assertEquals("Silent-Rain", playing());
        notificationButton("next", 4);
        assertEquals("Golden-Hour", playing());
        notificationButton("left", 1);
        assertEquals("Silent-Rain", playing());

        // A ringing-state phone broadcast must pause playback while its notification stays posted.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(service.isPlaying());
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        // "close" leaves the service with session id -1 and removes its notification.
        notificationButton("close", 5);
        assertEquals(-1, service.SessionId());
        assertEquals(0, shadowOf(nm).size());
    }

    private static int resId(View v) {
        // Robolectric records which drawable resource a background was inflated from, so the
        // saved/unsaved icon can be compared by id.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void longPressDownloadsThenRemoves() {
        Recy_music.ViewHolder r = row(3);
        File root = Environment.getExternalStorageDirectory();
        File mp3 = new File(root, "mxstar/10000.mp3");
        File img = new File(root, "mxstar/image/10000.img");
        // The first long press downloads the track. Progress reaches "100%", Database.check gives
        // id "10000", both files match the stub files in size, and the icon becomes save.
        r.image.performLongClick();
        Host.idleUntil(() -> "100%".equals(r.progress_text.getText().toString()), 20000);
        assertEquals("10000", Database.check("files/audio/blue-river.mp3", main));
        assertEquals(new File("stubs/data/files/audio/blue-river.mp3").length(), mp3.length());
        assertEquals(new File("stubs/data/files/img/blue-river.png").length(), img.length());
        assertEquals(View.GONE, r.progress.getVisibility());
        assertEquals(R.drawable.save, resId(r.saver));

        // A second long press removes the download. Database.check returns "0", both files are
        // deleted and the icon becomes unsave.
        r.image.performLongClick();
        assertEquals("0", Database.check("files/audio/blue-river.mp3", main));
        assertFalse(mp3.exists() || img.exists());
        assertEquals(R.drawable.unsave, resId(r.saver));
    }
}
