// Stand-in for the host's part that a phone does and Robolectric does not do by itself: the
// stand-in server on this machine with AppConfig.base_url pointed at it, the bound MusicService,
// simulated media playback, and following SplashActivity to MainActivity. The start (Start) and
// the tests use it; everything after it is the app's own code.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import mx.renralia.mxstar.AppConfig;
import mx.renralia.mxstar.Database;
import mx.renralia.mxstar.MainActivity;
import mx.renralia.mxstar.MusicService;
import mx.renralia.mxstar.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

public final class Host {
    public static StandInServer server;
    public static MusicService musicService;

    private Host() {
    }

    /** A new process: the app's static state is as at its first start. */
    public static void newProcess() {
        AppConfig.server_url = null;
        AppConfig.tv_url = null;
        AppConfig.video_url = null;
        AppConfig.music_url = null;
        AppConfig.deep_url = null;
        if (AppConfig.requestQueue != null) AppConfig.requestQueue.stop();
        AppConfig.requestQueue = null;
        Database.mMenu = null;
        Database.list = null;
        Database.lastrequest = null;
    }

    /** Starts the stand-in server once, binds the service and registers simulated media. */
    public static void start() throws IOException {
        newProcess();
        if (server == null) {
            server = StandInServer.start(Paths.get("stubs/data"));
        }
        AppConfig.base_url = server.configUrl();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        Application app = RuntimeEnvironment.getApplication();
        musicService = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), musicService.onBind(null));
        // On a phone unbinding does not call onServiceDisconnected, which Receiver answers with exit.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Idles the main looper until the condition holds, or fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one started, once it has started one. */
    public static Intent nextStarted(Activity activity, long timeoutMs) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Starts the app as its launcher does and follows SplashActivity to MainActivity. */
    public static ActivityController<MainActivity> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted(splash, 20000);
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }
}
