package mx.renralia.mxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.skydoves.powermenu.PowerMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Set by videoTab and null before it runs, so the helpers that read these fields need videoTab
     * to be called first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        // Host.start clears the AppConfig and Database statics, starts the server only on its
        // first call and binds a new MusicService, so every test sees a first start of the app
        // while all tests share one server.
        Host.start();
    }

    /**
     * Launches through SplashActivity into MainActivity, taps the video tab and waits up to 5 s
     * for its RecyclerView to exist before keeping it in list.
     */
    private void videoTab() {
        controller = Host.launch();
        main = controller.get();
        main.findViewById(R.id.navigation_video).performClick();
        Host.idleUntil(() -> main.findViewById(R.id.recyclerMenuView) != null, 5000);
        list = main.findViewById(R.id.recyclerMenuView);
    }

    /**
     * Reads every adapter item, not just the rows on screen: each position gets a fresh view
     * holder that is bound and read, so the result does not depend on layout or scrolling. Each
     * entry is the name text, a space and the imdb text, for example "Harbor Tales 8.1". A list
     * with no adapter gives an empty result.
     */
    private List<String> rows() {
        RecyclerView.Adapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.name)).getText() + " "
                    + ((TextView) h.itemView.findViewById(R.id.imdb)).getText());
        }
        return out;
    }

    private void waitRows(String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // Loading counts as settled only when the rows match and the spin_kit view is GONE,
            // checked for up to 8 s.
            Host.idleUntil(() -> rows().equals(want) && main.findViewById(R.id.spin_kit).getVisibility() == View.GONE, 8000);
        } catch (AssertionError e) {
            // On timeout the rows are asserted again, so a failure reports the expected and actual
            // lists instead of a bare timeout.
            assertEquals(want, rows());
        }
    }

    /** Scrolls to the last row and drags up, as a finger does at the end of the list. */
    private void dragAtEnd() {
        // Scrolling first puts the last row on screen, so the drag below happens at the bottom of
        // the list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move shares the down time t and comes 50 ms later; y - 150 moves the finger 150
        // pixels up.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 150, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the named private PowerMenu field of the F_video fragment by reflection and clicks the
     * item at that position in its list view.
     */
    private static void pick(Object fragment, String field, int position) throws Exception {
        Field f = F_video.class.getDeclaredField(field);
        f.setAccessible(true);
        ((PowerMenu) f.get(fragment)).getMenuListView().performItemClick(null, position, 0);
    }

    @Test
    public void videoListPagesSearchesAndSwitchesLists() throws Exception {
        videoTab();
        waitRows("The Long Road 7.8", "Paper Moon City 6.9", "Harbor Tales 8.1");
        dragAtEnd();
        waitRows("The Long Road 7.8", "Paper Moon City 6.9", "Harbor Tales 8.1",
                "Iron Valley 7.2", "Station Nine 8.4", "Quiet Orbit 6.5");
        dragAtEnd();
        waitRows("The Long Road 7.8", "Paper Moon City 6.9", "Harbor Tales 8.1",
                "Iron Valley 7.2", "Station Nine 8.4", "Quiet Orbit 6.5", "Last Lantern 7.0");
        dragAtEnd(); // page 4: {"photo": null}
        waitRows("The Long Road 7.8", "Paper Moon City 6.9", "Harbor Tales 8.1",
                "Iron Valley 7.2", "Station Nine 8.4", "Quiet Orbit 6.5", "Last Lantern 7.0");
        // Another drag after the empty page must not leave the spinner showing.
        dragAtEnd();
        assertEquals(View.GONE, main.findViewById(R.id.spin_kit).getVisibility());

        controller.pause().stop().start().resume(); // onStart again: still one search per edit
        EditText search = main.findViewById(R.id.search);
        // Matching ignores case, so "n n" fits only "station nine" ("statio-n n-ine"); none of the
        // other six names has an n, a space and an n in a row.
        search.setText("n n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After 3 s the list still has all 7 rows, so the edit has not searched yet; one more
        // second later it shows the single match.
        assertEquals(7, rows().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitRows("Station Nine 8.4");
        // The real sleep gives any second request, answered on the server's threads, time to come
        // back; the list must still hold only the one match.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Station Nine 8.4"), rows());

        search.setText("orbit");
        // The search action is expected to search at once, without the delay seen above.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitRows("Quiet Orbit 6.5");

        main.findViewById(R.id.videolist).performClick();
        pick(main.getSupportFragmentManager().findFragmentById(R.id.container), "powerlistvideo", 1);
        waitRows("Harbor Tales 8.1", "Station Nine 8.4");
    }

    @Test
    public void aTappedVideoShowsItsCardAndItsPlayMenuStartsThePlayer() throws Exception {
        videoTab();
        waitRows("The Long Road 7.8", "Paper Moon City 6.9", "Harbor Tales 8.1");
        View card = main.findViewById(R.id.infovideo);
        ImageView image = card.findViewById(R.id.image_view);
        // Kept so the loaded image can be told apart from whatever the ImageView held before the
        // tap.
        Drawable before = image.getDrawable();
        // findViewHolderForAdapterPosition needs row 0 to be laid out, which it is once waitRows
        // has settled on the first page.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name).performClick();
        Host.idleUntil(() -> card.getVisibility() == View.VISIBLE, 8000);
        assertEquals("Two brothers drive across the country to return an old piano.",
                ((TextView) card.findViewById(R.id.infotxt)).getText().toString());
        Host.idleUntil(() -> image.getDrawable() != null && image.getDrawable() != before, 8000);

        card.findViewById(R.id.playvideo).performClick();
        // Picks the second entry of the play menu; the expected URL below shows it is the 480
        // quality.
        pick(main.getSupportFragmentManager().findFragmentById(R.id.container), "powerMenu", 1);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(Video_player.class.getName(), player.getComponent().getClassName());
        String server = Host.server.serverUrl() + "video/files/";
        assertEquals(server + "video/clip-480.mp4", player.getStringExtra("urlvideo"));
        JSONObject subtitle = new JSONObject(player.getStringExtra("subtitle"));
        assertEquals(server + "sub/sample.fa.srt", subtitle.getString("fa"));
        assertEquals(3, subtitle.length());
    }

    /**
     * Sends a down and a move dx pixels to the right, with no up. The assertions below show that a
     * 10-pixel move seeks 5000 ms forward.
     */
    private static void swipe(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
    }

    /**
     * Checks the URI of the current item, the URI of its first subtitle and the playback position
     * in milliseconds.
     */
    private static void assertPlays(Video_player p, String video, String subtitle, long position) {
        MediaItem item = p.exoPlayer.getCurrentMediaItem();
        assertEquals(Uri.parse(video), item.localConfiguration.uri);
        assertEquals(Uri.parse(subtitle), item.localConfiguration.subtitleConfigurations.get(0).uri);
        assertEquals(position, p.exoPlayer.getCurrentPosition());
    }

    @Test
    public void videoPlayerChangesSubtitleSavesAndResumes() throws Exception {
        String files = Host.server.serverUrl() + "video/files/", video = files + "video/clip-720.mp4";
        String subs = "{\"en\":\"" + files + "sub/sample.en.srt\",\"fa\":\"" + files + "sub/sample.fa.srt\",\"ar\":\""
                + files + "sub/sample.ar.srt\"}";
        Video_player p = Robolectric.buildActivity(Video_player.class, new Intent()
                .putExtra("urlvideo", video).putExtra("subtitle", subs)).setup().get();
        // At start the player uses en, the first key of the subtitle JSON, at position 0.
        assertPlays(p, video, files + "sub/sample.en.srt", 0);
        swipe(p.exoPlayerView, 10);
        assertPlays(p, video, files + "sub/sample.en.srt", 5000);

        p.findViewById(R.id.language_button).performClick();
        ListView menu = (ListView) shadowOf(p.getApplication()).getLatestPopupWindow().getContentView();
        // Item 1 of the language popup is fa, the second key. The button then reads FA, and the
        // position stays at 5000.
        menu.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FA", ((TextView) p.findViewById(R.id.language_button)).getText().toString());
        assertPlays(p, video, files + "sub/sample.fa.srt", 5000);

        p.findViewById(R.id.exit_button).performClick();
        assertTrue(p.isFinishing());
        // Exit stores the video URL, the subtitle JSON exactly as given and the position in the
        // resumevideo preferences.
        SharedPreferences sp = p.getSharedPreferences("resumevideo", 0);
        assertEquals(video, sp.getString("videourl", null));
        assertEquals(subs, sp.getString("subtitlelist", null));
        assertEquals(5000, sp.getInt("videoCurrent", 0));

        // Host.start is not called again in this test, so the preferences saved above are still in
        // place when the app is launched again.
        videoTab();
        main.findViewById(R.id.resumelast).performClick();
        Intent resume = shadowOf(main).getNextStartedActivity();
        // resumelast starts the player with the literal "resume" instead of a URL. The player then
        // restores the saved video and the 5000 ms position, but the subtitle goes back to en, the
        // first key of the saved list, not the fa picked before exit.
        assertEquals("resume", resume.getStringExtra("urlvideo"));
        Video_player again = Robolectric.buildActivity(Video_player.class, resume).setup().get();
        assertPlays(again, video, files + "sub/sample.en.srt", 5000);
        swipe(again.exoPlayerView, 10);
        // Back releases the player, which sets exoPlayer to null, and saves the new position: 5000
        // + 5000 = 10000.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(again.exoPlayer);
        assertEquals(video, sp.getString("videourl", null));
        assertEquals(10000, sp.getInt("videoCurrent", 0));

        // When the subtitle list holds only fa, the media item gets no subtitle configuration at
        // all.
        Video_player bare = Robolectric.buildActivity(Video_player.class, new Intent()
                .putExtra("urlvideo", video).putExtra("subtitle", "{\"fa\":\"" + files + "sub/sample.fa.srt\"}")).setup().get();
        assertEquals(Uri.parse(video), bare.exoPlayer.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(bare.exoPlayer.getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty());
    }

    @Test
    public void tvPlayerPlaysTheChannelAsHlsTogglesItsButtonsAndReleases() {
        String live = Host.server.serverUrl() + "tv/files/tv/news.m3u8";
        Intent intent = new Intent().putExtra("lives", live);
        Tv_player p = Robolectric.buildActivity(Tv_player.class, intent).setup().get();
        assertEquals(Uri.parse(live), p.exoPlayer.getCurrentMediaItem().localConfiguration.uri);
        // Waits up to 10 s for the player to load the HLS playlist from the server and mark the
        // item as live.
        Host.idleUntil(() -> p.exoPlayer.isCurrentMediaItemLive(), 10000);

        View rotate = p.findViewById(R.id.rotateview), exit = p.findViewById(R.id.exit_button);
        // Each tap on the activity toggles the rotate and exit buttons: the first tap hides both,
        // the second shows them again.
        p.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(List.of(View.GONE, View.GONE), List.of(rotate.getVisibility(), exit.getVisibility()));
        p.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(rotate.getVisibility(), exit.getVisibility()));

        // Exit is pressed twice here, and back twice below. Only the state after the second press
        // is checked: the player released and the activity finishing.
        exit.performClick();
        exit.performClick();
        assertNull(p.exoPlayer);
        assertTrue(p.isFinishing());
        Tv_player q = Robolectric.buildActivity(Tv_player.class, intent).setup().get();
        q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(q.exoPlayer);
        assertTrue(q.isFinishing());
    }
}
