/*
 * Shows the splash layout while polling for the server configuration every 2 seconds on a Timer
 * thread. Each tick constructs LoadDataServer with this activity and then checks
 * AppConfig.server_url; once it is set, or on the fifth tick, MainActivity starts with the
 * deeplink extra "null", the timer is stopped and the splash finishes.
 */
package mx.renralia.mxstar;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    Timer timer;
    int loplimit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        loplimit = 0;
        start();
    }

    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            loaddata();
        }
    };
    public void start() {
        // A second call while a timer exists does nothing, so only one polling task runs.
        if (timer != null) {
            return;
        }

        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0, 2000);

    }

    public void stop() {
        timer.cancel();
        timer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the configuration arrives ends the polling too.
        if (timer != null) stop();
    }
    public void loaddata()
    {
        loplimit = loplimit + 1;
        new LoadDataServer(this);
        if (AppConfig.server_url != null)
        {
            //start mainactivity
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("deeplink", "null");
            startActivity(i);
            stop();
            finish();
        }
        else
        {
            // Ticks run at 0, 2, 4, 6 and 8 seconds, so the count passes 4 on the fifth tick,
            // about 8 seconds in.
            if(loplimit > 4)
            {
                // give up waiting for the server and start anyway
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("deeplink", "null");
                startActivity(i);
                stop();
                finish();
            }
        }
    }
}
