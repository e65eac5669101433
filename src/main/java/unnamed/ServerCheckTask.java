/*
 * Background task that looks for a reachable signage server and reports the result on the main
 * thread. A stored address is the only candidate, so a stored but unreachable server is not
 * replaced by a built-in one. Without a stored address, the built-in servers are tried in order.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the signage server: the one stored under backendServerUrl, else each of
 * BuildConstants.SERVER_URLS in turn. The first that answers the hello check becomes Backend's
 * server url (and is stored), and the listener learns whether a server is accessible.
 */
public class ServerCheckTask extends AsyncTask<Void, Void, String>
{
    private static final AsyncLogger log = LoggerConfig.getLogger(ServerCheckTask.class);

    private final InitListener listener;

    public ServerCheckTask(Context context, InitListener listener)
    {
        // The preferences are set up here, before doInBackground reads them on the worker thread.
        VelnonorApplication.initPreferences(context);
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        List<String> servers = new ArrayList<>();
        String storedServer = VelnonorApplication.preferences.getString("backendServerUrl", null);
        if (storedServer != null && !storedServer.isEmpty())
        {
            servers.add(storedServer);
        }
        else
        {
            servers.addAll(Arrays.asList(BuildConstants.SERVER_URLS));
        }

        for (String server : servers)
        {
            // Cancelling takes effect only between candidates, since a running hello check
            // finishes first. A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
            // the listener hears nothing.
            if (isCancelled())
            {
                return null;
            }
            log.debug("Checking server " + server);
            if (new ServerHelloCheck(server).checkServer())
            {
                return server;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String address)
    {
        if (address != null)
        {
            Backend.setServerUrl(address);
            // Only a built-in server that answered is written here; a stored server that answers
            // already equals the stored value.
            if (!address.equals(VelnonorApplication.preferences.getString("backendServerUrl", null)))
            {
                VelnonorApplication.preferences.edit().putString("backendServerUrl", address).apply();
            }
            listener.onServerAccessible(address);
        }
        else
        {
            listener.onServerInaccessible();
        }
    }
}
