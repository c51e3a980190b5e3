/*
 * Robolectric tests of the app's entry points: the splash screen that loads the configuration, the
 * deep-link activity, and the QR scanner. Each test starts the Host stub first. An unreachable
 * server is made by binding a ServerSocket to a free port and closing it, so connections there are
 * refused. shortId gets a real id from the stub server the way the share menu does, and detect
 * feeds a barcode straight to the scanner's processor by reflection.
 */
package mx.renralia.mxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void splashOpensMainOnceTheConfigLoadsOrAfterFiveTriesWithoutServer() throws Exception {
        // The try block closes the socket at once, leaving a port number that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.base_url = "http://127.0.0.1:" + closed.getLocalPort() + "/server/app.json";
        }
        long begin = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Host.nextStarted(splash, 20000);
        // Wall-clock time: with the server unreachable the splash must keep retrying for more than
        // 7 seconds before it gives up and opens MainActivity.
        assertTrue(System.currentTimeMillis() - begin > 7000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With no link, the "deeplink" extra is the string "null", not a null value.
        assertEquals("null", next.getStringExtra("deeplink"));
        assertNull(AppConfig.server_url);

        Host.start();
        Intent started = Host.launch().getIntent();
        assertEquals("null", started.getStringExtra("deeplink"));
        // Once the configuration loads, deep_url and music_url are the server URL plus "mx/" and
        // "music/".
        assertEquals(Host.server.serverUrl() + "mx/", AppConfig.deep_url);
        assertEquals(Host.server.serverUrl() + "music/", AppConfig.music_url);
    }

    @Test
    public void aDeepLinkInEitherFormPlaysTheLinkedTrack() throws Exception {
        String id = shortId("files/audio/golden-hour.mp3", "files/img/golden-hour.png", "Golden-Hour");
        for (String link : new String[]{"mx://open.mxstar/" + id, Host.server.serverUrl() + "mx/?mx=" + id}) {
            // Host.start runs again on each pass, so the second link form starts from fresh state.
            Host.start();
            Deeplink deeplink = Robolectric.buildActivity(Deeplink.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            Intent next = Host.nextStarted(deeplink, 10000);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(link, next.getStringExtra("deeplink"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            RecyclerView list = main.findViewById(R.id.recyclerMenuView);
            TextView title = main.findViewById(R.id.title);
            Host.idleUntil(() -> Host.musicService.isPlaying() && list.getChildCount() > 0
                    && "Golden-Hour".contentEquals(title.getText()), 10000);
            while (shadowOf(main).getNextStartedActivity() != null) ;
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("Golden-Hour", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        }
    }

    @Test
    public void aDeepLinkScreenLeftBeforeTheConfigArrivesOpensNothingLater() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.base_url = "http://127.0.0.1:" + closed.getLocalPort() + "/server/app.json";
        }
        Deeplink deeplink = Robolectric.buildActivity(Deeplink.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mx://open.mxstar/s1"))).setup().pause().stop().destroy().get();
        // Setting server_url after the destroy stands for a configuration that arrives late.
        AppConfig.server_url = Host.server.serverUrl(); // the configuration, arriving late
        // A real-time sleep, not looper time, so any waiting code gets 2.5 s to react to the late
        // configuration.
        Thread.sleep(2500);
        assertNull(shadowOf(deeplink).getNextStartedActivity());
    }

    @Test
    public void qrScannerOpensMainOnceForACodeWithTheDeepLink() throws Exception {
        Host.launch();
        Qr_scaner qr = Robolectric.buildActivity(Qr_scaner.class).setup().get();
        SurfaceView preview = qr.findViewById(R.id.surface_view);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Each registered surface callback is called directly, as the system would on surface
        // creation; this leads to the camera permission request with code 100.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertEquals(100, shadowOf(qr).getLastRequestedPermission().requestCode);
        while (shadowOf(qr).getNextStartedActivity() != null) ;
        // A denied camera permission must show the "Camera permission denied" toast.
        qr.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());

        // A URL outside deep_url starts nothing, while a deep_url link starts MainActivity once
        // and finishes the scanner; a second detection of the same link starts nothing more.
        detect(qr, "https://elsewhere.example/page");
        assertNull(shadowOf(qr).getNextStartedActivity());
        String link = AppConfig.deep_url + "?mx=s1";
        detect(qr, link);
        Intent next = shadowOf(qr).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra("deeplink"));
        assertTrue(qr.isFinishing());
        detect(qr, link);
        assertNull(shadowOf(qr).getNextStartedActivity());
    }

    /** The share menu's payload, POSTed to the deep-link server as the app does; returns the id. */
    static String shortId(String url, String image, String name) throws Exception {
        // The payload is JSON with keys "1", "2" and "3", Base64-encoded without line breaks. It
        // is sent form-encoded under "long", since Base64 text can contain '+', '/' and '='.
        String payload = new JSONObject().put("1", url).put("2", image).put("3", name).toString();
        String b64 = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        HttpURLConnection post = (HttpURLConnection) new URL(Host.server.serverUrl() + "mx/").openConnection();
        // With output enabled and the method left unset, HttpURLConnection sends the request as a
        // POST.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("long=" + URLEncoder.encode(b64, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // The reply body is the short id; trim drops any trailing newline.
        return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    /** Hands the detector's processor a frame with one code, as the camera would. */
    @SuppressWarnings("unchecked")
    private static void detect(Qr_scaner qr, String rawValue) throws Exception {
        // The detector is Qr_scaner's private barcodeDetector field. Its processor is found by
        // scanning Detector's declared fields for one typed Detector.Processor; processor stays
        // null if there is no such field.
        Field field = Qr_scaner.class.getDeclaredField("barcodeDetector");
        field.setAccessible(true);
        Object detector = field.get(qr);
        Detector.Processor<Barcode> processor = null;
        for (Field f : Detector.class.getDeclaredFields()) {
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                processor = (Detector.Processor<Barcode>) f.get(detector);
            }
        }
        // One barcode at key 0 with default frame metadata, and the detector reported as
        // operational (true).
        Barcode barcode = new Barcode();
        barcode.rawValue = rawValue;
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.put(0, barcode);
        processor.receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));
    }
}
