// Stand-in for the keep-alive daemon library's service (thirdparty.daemon.RemoteService), which is not available here.
package thirdparty.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that does no work; it only asks to be restarted if the system stops it.
 */
public class RemoteService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
