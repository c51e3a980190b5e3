/*
 * Robolectric tests for MainActivity against the stub Host server. They check that each
 * bottom-navigation tab shows its fragment and keeps its loaded list, that a start link is passed
 * on only once, that the first-start setup tolerates a second launch, and that tapping a TV
 * channel opens Tv_player with the stream URL. The helpers click a tab, flush the fragment
 * transaction, then wait for the list rows.
 */
package mx.renralia.mxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private Fragment tab(int id) {
        main.findViewById(id).performClick();
        // The replace transaction is committed asynchronously, so it is flushed before the
        // container is read.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> rows(Fragment fragment, int count) {
        RecyclerView list = fragment.requireView().findViewById(R.id.recyclerMenuView);
        // Waits up to 15 s for the list to show exactly count rows, then reads each row's name
        // text.
        Host.idleUntil(() -> list.getChildCount() == count, 15000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void eachTabShowsItsFragmentAndKeepsItsList() {
        main = Host.launch().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof F_music);
        Fragment video = tab(R.id.navigation_video);
        assertTrue(video instanceof F_video);
        assertEquals(List.of("The Long Road", "Paper Moon City", "Harbor Tales"), rows(video, 3));
        assertTrue(tab(R.id.navigation_tv) instanceof F_tv);
        // Returning to the tab gives back the same fragment instance, the one MainActivity keeps
        // in its field.
        assertSame(video, tab(R.id.navigation_video));
        RecyclerView list = video.requireView().findViewById(R.id.recyclerMenuView);
        // The list is still there without a new request, because the fragment kept it across the
        // tab switch.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(List.of("The Long Road", "Paper Moon City", "Harbor Tales"), rows(video, 3));
        assertTrue(tab(R.id.navigation_music) instanceof F_music);
    }

    @Test
    public void theStartLinkIsHandedOnOnce() {
        Deeplink deeplink = Robolectric.buildActivity(Deeplink.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mx://open.mxstar/unknown"))).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, Host.nextStarted(deeplink, 10000)).setup().get();
        // Waits for the toast the music tab shows when it handles the unknown start link.
        Host.idleUntil(() -> "Expired Link".equals(ShadowToast.getTextOfLatestToast()), 10000);
        int toasts = ShadowToast.shownToastCount();
        tab(R.id.navigation_video);
        Fragment music = tab(R.id.navigation_music);
        assertEquals(List.of("Silent-Rain", "Golden-Hour", "Night-Lights", "Blue-River", "Desert-Wind"), rows(music, 5));
        // Recreating the music tab shows no further toast, because getMyData has already handed
        // the link out.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Any later read gets the "null" string, not a Java null.
        assertEquals("null", main.getMyData());
    }

    @Test
    public void firstStartMakesTheFoldersAndTableAndASecondStartWorks() {
        main = Host.launch().get();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mxstar/image").isDirectory());
        assertEquals("0", Database.check("files/audio/blue-river.mp3", main));
        // A second launch finds the database file, skips the setup, and the table still answers.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        assertEquals("0", Database.check("files/audio/blue-river.mp3", again));
    }

    @Test
    public void theTvTabListsTheChannelsAndATapOpensTheStream() {
        main = Host.launch().get();
        Fragment tv = tab(R.id.navigation_tv);
        assertEquals(List.of("Mx News", "Mx Sport"), rows(tv, 2));
        RecyclerView list = tv.requireView().findViewById(R.id.recyclerMenuView);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        list.getChildAt(1).findViewById(R.id.name).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Tv_player.class.getName(), next.getComponent().getClassName());
        // The extra "lives" holds the server URL joined with the channel's link.
        assertEquals(Host.server.serverUrl() + "tv/files/tv/sport.m3u8", next.getStringExtra("lives"));
    }
}
