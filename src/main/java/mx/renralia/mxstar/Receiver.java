/*
 * Turns broadcasts into commands on MusicService. onReceive stores the context and the intent's
 * action, rewrites the action to "play" when the phone-state extra reports a ringing or off-hook
 * call, then binds to the service through the application context. Once bound, the connection
 * callback runs the matching command and unbinds at once, so each broadcast leads to one short
 * bind.
 */
package mx.renralia.mxstar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class Receiver extends BroadcastReceiver {
    MusicService musicService;
    boolean mBound = false;
    /**
     * whichAction and mcontext are filled by onReceive and read later by the asynchronous
     * connection callback, which acts on whatever was stored last.
     */
    String whichAction;
    Context mcontext;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            // Names map crosswise: "play" calls stop() and "stop" calls replay(); an unmatched
            // action runs nothing but still unbinds.
            switch (whichAction) {
                case "play":
                    musicService.stop();
                    break;
                case "stop":
                    musicService.replay();
                    break;
                case "next":
                    musicService.next();
                    break;
                case "left":
                    musicService.left();
                    break;
                case "close":
                    musicService.close();
                    break;
            }

            // Unbinds through the application context because the bind was made through it.
            mcontext.getApplicationContext().unbindService(serviceConnection);


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.exit(0);
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        mcontext = context;
        whichAction = intent.getAction();

        // During a call, "play" maps to stop() in the switch above, so music halts. An idle or
        // missing state keeps the broadcast's own action.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            whichAction = "play";

        }
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            whichAction = "play";
        }

        Intent mservice = new Intent(context, MusicService.class);
        context.getApplicationContext().bindService(mservice, serviceConnection, Context.BIND_AUTO_CREATE);


    }

}
