/*
 * Stand-in for EngageLab's push SDK service (not served on Maven Central): the push service that the
 * app's UserService extends. It keeps no connection to a push server; it only runs as a Service.
 */
package com.engagelab.privates.common.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MTCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
