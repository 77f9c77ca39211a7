/*
 * A broadcast receiver whose onReceive does nothing, so every intent delivered to it is ignored.
 */
package toh.app.studio.mp3player.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopMusicReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
