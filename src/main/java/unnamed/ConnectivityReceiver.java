package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * On a network change the device ping thread forgets the online state and checks again at once, so
 * its listeners (BackendService) hear the current state and reconnect on the new network.
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
    private static final AsyncLogger log = LoggerConfig.getLogger(ConnectivityReceiver.class);

    private final ConnectivityManager connectivityManager;

    public ConnectivityReceiver(Context context)
    {
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            return;
        }

        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        log.info("Network changed, " + (networkInfo != null && networkInfo.isConnected() ? "connected: " + networkInfo.getTypeName() : "not connected."));

        DevicePingThread pingThread = DevicePingThread.peekInstance();
        if (pingThread != null)
        {
            pingThread.reset();
        }
    }
}
