// The app's start on this machine: Robolectric is the host, as a phone would be. It runs the
// stand-in server, launches SplashActivity and follows it to MainActivity, prints what the screen
// shows and saves a screenshot as target/start.png. Run it with the README's start command.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import mx.renralia.mxstar.MainActivity;
import mx.renralia.mxstar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity main = Host.launch().get();
        RecyclerView list = main.findViewById(R.id.recyclerMenuView);
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.idleUntil(() -> true, 0);

        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation_view);
        System.out.println("Tab: " + nav.getMenu().findItem(nav.getSelectedItemId()).getTitle());
        TextView header = main.findViewById(R.id.albomtitle);
        System.out.println("Header: " + header.getText());
        RecyclerView alboms = main.findViewById(R.id.recyclerAlbomView);
        print("Album", alboms);
        print("Track", list);

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(String kind, RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            System.out.println(kind + " " + (i + 1) + ": " + name.getText());
        }
    }
}
