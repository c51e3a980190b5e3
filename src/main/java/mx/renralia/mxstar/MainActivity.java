package mx.renralia.mxstar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the bottom navigation swaps the music, video and TV fragments in the container.
 * Each tab keeps one fragment instance, so its fields (the loaded lists) survive the swap.
 */
public class MainActivity extends AppCompatActivity {
    private F_music f_music = new F_music();
    private F_video f_video = new F_video();
    private F_tv f_tv = new F_tv();
    /**
     * The pending deep link, or "null" once F_music has taken it (or when there is none).
     */
    private String deeplink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The folders and the table must exist before F_music reads the saved tracks.
        firststart();
        permissions();

        // Null when the intent carries no link; getMyData turns that into the string "null".
        deeplink = getIntent().getStringExtra("deeplink");

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.navigation_music) {
                    showfragment(f_music);
                } else if (id == R.id.navigation_video) {
                    showfragment(f_video);
                } else if (id == R.id.navigation_tv) {
                    showfragment(f_tv);
                } else {
                    // Returning false leaves the tapped item unselected in the bar.
                    return false;
                }
                return true;
            }
        });

        // Only on a fresh start; after recreation the FragmentManager restores what the container
        // held.
        if (savedInstanceState == null) {
            showfragment(f_music);
        }
    }

    /**
     * Returns the pending deep link once; later calls, or calls without a link, return "null".
     */
    public String getMyData() {
        // A pending link "x" gives "x" on the first call and "null" on every later call.
        String link = deeplink == null ? "null" : deeplink;
        deeplink = "null";
        return link;
    }

    private void showfragment(Fragment fragment) {
        // replace destroys the old tab's view but the instance, and its fields, stay in our fields.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * First start: makes mxstar/ and mxstar/image/ under external storage and the saved-tracks
     * table. Later starts find the database file and skip it.
     */
    private void firststart() {
        File folder = new File(Environment.getExternalStorageDirectory(), "mxstar");
        // The database file marks a finished first start; deleting it runs the setup again.
        if (!new File(folder, "database.db").exists()) {
            // mkdirs also creates the parent mxstar folder.
            new File(folder, "image").mkdirs();
            Database.createtable(this);
        }
    }

    /**
     * Asks for the microphone (voice search), the phone state (pause on a call) and, on API 33+,
     * notifications (the player notification); only those not granted yet.
     */
    private void permissions() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.RECORD_AUDIO);
        list.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> ask = new ArrayList<>();
        for (String permission : list) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ask.add(permission);
            }
        }
        if (!ask.isEmpty()) {
            // Request code 1; only permissions not yet granted are listed.
            ActivityCompat.requestPermissions(this, ask.toArray(new String[0]), 1);
        }
    }
}
