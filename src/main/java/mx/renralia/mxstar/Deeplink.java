/*
 * Receives a link, then every two seconds starts a LoadDataServer and checks whether
 * AppConfig.server_url is set. Once it is, the link is handed to MainActivity as the "deeplink"
 * extra, the timer stops and this activity finishes.
 */
package mx.renralia.mxstar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Deeplink extends AppCompatActivity {
    Uri data;
    int loplimit;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.deeplink);
        loplimit = 0;
        new LoadDataServer(Deeplink.this);
        data = getIntent().getData();
        start();
    }

    Timer timer;
    public void start() {
        // Keeps a second call from starting another timer.
        if (timer != null) return;
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0, 2000);
    }
    public void stop() {
        timer.cancel();
        timer = null;
    }
    // Retries every two seconds until the server configuration has been loaded.
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            loadData(data);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the configuration arrives ends the polling too.
        if (timer != null) stop();
    }


    private void loadData(Uri url) {
        new LoadDataServer(Deeplink.this);
        if (AppConfig.server_url != null) {
            Intent intent = new Intent(Deeplink.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A null Uri becomes the text "null" here.
            intent.putExtra("deeplink",url+"");
            startActivity(intent);
            stop();
            finish();

        }
    }

}
