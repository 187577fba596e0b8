/*
 * Receives a broadcast whose "EXTRA_EPG" extra holds a parcelable EpgProgram, reads it (null when
 * the extra is absent), and passes it with the context to handleEpg.
 */
package fr.allano.remote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.allano.remote.database.EpgProgram;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        EpgProgram epg = intent.getParcelableExtra("EXTRA_EPG");
        handleEpg(context, epg);
    }

    private void handleEpg(Context context, EpgProgram epg) {
    }
}
