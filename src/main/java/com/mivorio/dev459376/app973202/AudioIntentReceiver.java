/*
 * Receives broadcasts but takes no action on them: onReceive has an empty body, reading neither
 * the context nor the intent.
 */
package com.mivorio.dev459376.app973202;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Received broadcasts are ignored.
    }
}
