/*
 * Robolectric tests of the music screen's share menu, lyrics view and voice search, driven through
 * the views of a launched MainActivity. Before each test the app is started through the Host stub,
 * the "Silent-Rain" row is tapped, and the test waits for the title to show it, then pauses
 * playback and drains any started activities. Helpers find a row's view by its visible name, click
 * items in the fragment's private powerMenu by reflection, and read the clipboard until it
 * changes. Results are checked against lyric and audio files under stubs/data and against what the
 * link server returns for a copied link.
 */
package mx.renralia.mxstar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.skydoves.powermenu.PowerMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import stub.Host;

/**
 * The qualifiers fix the screen size in dp, so the layout and the number of visible rows are the
 * same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MusicShareTest {
    private MainActivity activity;
    private F_music fragment;

    @Before
    public void playSilentRain() throws Exception {
        Host.start();
        activity = Host.launch().get();
        // The fragment held in R.id.container is cast to F_music; pick later reads its private
        // menu field.
        fragment = (F_music) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        row("Silent-Rain", R.id.name).performClick();
        TextView title = activity.findViewById(R.id.title);
        // Polls for up to 10000 ms until the player title matches, so the pause below acts on
        // Silent-Rain and not on a track still loading.
        Host.idleUntil(() -> "Silent-Rain".equals(title.getText().toString()), 10000);
        // Tracks last 3 s of simulated time: pause, so the next one does not take its place.
        activity.findViewById(R.id.play_pause_view).performClick();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /**
     * Polls the visible children of the list until one whose R.id.name text equals name, then
     * returns that child's view with viewId. Only laid-out children are searched, so the row must
     * be on screen. The one-element array lets the lambda hand the match out, and found[0] is set
     * only when a match is found.
     */
    private View row(String name, int viewId) {
        RecyclerView list = activity.findViewById(R.id.recyclerMenuView);
        View[] found = new View[1];
        Host.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.name)).getText().toString())) {
                    found[0] = child.findViewById(viewId);
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    /**
     * The button opens the menu, so it is clicked first. The menu is then read from F_music's
     * private powerMenu field, and the item at position is clicked with a null view and id 0.
     */
    private void pick(int buttonId, int position) throws Exception {
        activity.findViewById(buttonId).performClick();
        Field field = F_music.class.getDeclaredField("powerMenu");
        field.setAccessible(true);
        ((PowerMenu) field.get(fragment)).getMenuListView().performItemClick(null, position, 0);
    }

    /**
     * The path is relative to the working directory, so tests must run from the project root where
     * stubs/data lives.
     */
    private static String lyrics(String file) throws Exception {
        return Files.readString(Paths.get("stubs/data/lyrics/" + file), StandardCharsets.UTF_8);
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns "" when there is no primary clip, so callers can compare the result without a
        // null check.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).coerceToText(activity).toString() : "";
    }

    /**
     * Snapshots the clipboard, picks a share-menu item and waits up to 10000 ms for different
     * text. The picked item must copy text that differs from the current clip, or the wait never
     * sees a change: here position 1 copies the deep link and position 4 copies the Telegram web
     * link.
     */
    private String clipAfterPick(int position) throws Exception {
        String before = clip();
        pick(R.id.sharedeep, position);
        Host.idleUntil(() -> !clip().equals(before), 10000);
        return clip();
    }

    @Test
    public void lyricsViewShowsTheTracksLyricsInTheChosenLanguage() throws Exception {
        // Switches from the track list to the lyrics; one simulated second lets the switch finish
        // before visibility is checked.
        activity.findViewById(R.id.changeview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics_scroll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.player_list_view).getVisibility());
        TextView text = activity.findViewById(R.id.lyrics_text);
        String original = lyrics("t5.fa.txt");
        Host.idleUntil(() -> original.equals(text.getText().toString()), 10000);

        // Language menu position 1 gives the English file t5.en.txt, and position 0 restores the
        // original t5.fa.txt.
        pick(R.id.set_lang, 1);
        String english = lyrics("t5.en.txt");
        Host.idleUntil(() -> english.equals(text.getText().toString()), 10000);
        pick(R.id.set_lang, 0);
        Host.idleUntil(() -> original.equals(text.getText().toString()), 10000);
    }

    @Test
    public void shareMenuLinksTheTrackAndSharesItsSavedFile() throws Exception {
        // Position 1 copies a link of the form deep_url + "?mx=" + id; the id is whatever follows
        // the prefix.
        String link = clipAfterPick(1);
        String prefix = AppConfig.deep_url + "?mx=";
        assertEquals(prefix, link.substring(0, prefix.length()));
        String id = link.substring(prefix.length());
        HttpURLConnection post = (HttpURLConnection) new URL(link).openConnection();
        post.setRequestMethod("POST");
        // POSTing to the link returns Base64 text that decodes to JSON with "1" = audio path, "2"
        // = image path and "3" = track name, the same keys the app stores under "sharedeep".
        String payload = new String(Base64.decode(new String(post.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(payload);
        assertEquals("files/audio/silent-rain.mp3", json.getString("1"));
        assertEquals("files/img/silent-rain.png", json.getString("2"));
        assertEquals("Silent-Rain", json.getString("3"));

        // Position 4 copies telegram_web_url + id, position 5 opens open_telegram_web_url + id as
        // ACTION_VIEW, and position 3 starts the Qr_scaner activity.
        assertEquals(AppConfig.telegram_web_url + id, clipAfterPick(4));
        pick(R.id.sharedeep, 5);
        Intent open = Host.nextStarted(activity, 10000);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(AppConfig.open_telegram_web_url + id, open.getDataString());
        pick(R.id.sharedeep, 3);
        assertEquals(Qr_scaner.class.getName(), Host.nextStarted(activity, 1000).getComponent().getClassName());

        // A long press on the row's image saves the track. Database.check returns "0" until the
        // save is recorded and then returns the saved file id.
        row("Silent-Rain", R.id.image_view).performLongClick();
        Host.idleUntil(() -> !Database.check("files/audio/silent-rain.mp3", activity).equals("0"), 10000);
        String fileId = Database.check("files/audio/silent-rain.mp3", activity);
        // Position 0 starts a chooser; its wrapped send intent streams the saved file
        // mxstar/<fileId>.mp3 from external storage.
        pick(R.id.sharedeep, 0);
        Intent chooser = Host.nextStarted(activity, 1000);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mxstar/" + fileId + ".mp3")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void qrCodeDecodesToTheShortLink() throws Exception {
        String link = clipAfterPick(1);
        ImageView qr = activity.findViewById(R.id.qr_view);
        // The test waits until the share button has a background tint before picking position 2,
        // which shows the QR image in qr_view.
        Host.idleUntil(() -> activity.findViewById(R.id.sharedeep).getBackgroundTintList() != null, 10000);
        pick(R.id.sharedeep, 2);
        Host.idleUntil(() -> qr.getVisibility() == View.VISIBLE, 10000);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The corner is the background colour; every other colour is a module, read as black.
        int background = pixels[0];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == background ? Color.WHITE : Color.BLACK;
        }
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader the image holds only an unrotated code, so it skips
        // searching for finder patterns in a cluttered picture.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals(link, text);
    }

    @Test
    public void voiceSearchTypesTheRecognisedNameOrSaysNotFound() throws Exception {
        EditText search = activity.findViewById(R.id.search);
        // The app records to mxstar/findtitle.temp; the test plays the role of the microphone by
        // writing the bytes there itself.
        File recording = new File(Environment.getExternalStorageDirectory(), "mxstar/findtitle.temp");
        byte[] audio = Files.readAllBytes(Paths.get("stubs/data/files/audio/golden-hour.mp3"));
        listen(recording, audio);
        Host.idleUntil(() -> "Golden-Hour".equals(search.getText().toString()), 15000);

        // Bytes that match no track must produce a "Not found" toast and leave the search text
        // from the earlier match unchanged.
        listen(recording, "no track has these bytes".getBytes(StandardCharsets.UTF_8));
        Host.idleUntil(() -> "Not found".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("Golden-Hour", search.getText().toString());
    }

    /**
     * The search button is clicked before the file is written, so the recording is replaced after
     * the app starts listening.
     */
    private void listen(File recording, byte[] sound) throws Exception {
        activity.findViewById(R.id.searchbt).performClick();
        Files.write(recording.toPath(), sound);
    }
}
