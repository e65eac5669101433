/*
 * Dialog for correcting the server address after the start check fails. The field opens with the
 * stored backendServerUrl, or the first built-in server when none is stored. Pressing OK
 * normalises the text. If OkHttp can parse the result, it is stored and InitActivity runs the
 * server check again; if not, InitActivity is told the server is inaccessible.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.init.InitActivity;

import okhttp3.HttpUrl;

/**
 * Shown by InitActivity when the server cannot be reached. The address typed in is normalised,
 * stored under backendServerUrl and the server check runs again.
 */
public class ServerAddressNormalizer extends DialogFragment
{
    private static final AsyncLogger log = LoggerConfig.getLogger(ServerAddressNormalizer.class);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final EditText address = new EditText(getActivity());
        // With an id, the view's typed text is saved and restored with the view hierarchy, for
        // example when the activity is recreated.
        address.setId(android.R.id.edit);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setHint(R.string.server_address_hint);
        address.setText(VelnonorApplication.preferences.getString("backendServerUrl", BuildConstants.SERVER_URLS[0]));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.server_address_title)
                .setView(address)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String server = normalize(address.getText().toString());
                        // An empty or unparsable address is not stored: the dialog comes back.
                        if (HttpUrl.parse(server) == null)
                        {
                            // The dialog may be attached to another activity or to none; in either
                            // case nothing is called.
                            if (getActivity() instanceof InitActivity)
                            {
                                ((InitActivity) getActivity()).onServerInaccessible();
                            }
                            return;
                        }
                        log.info("Server address changed to " + server);
                        // apply() writes to disk later, but the in-memory value changes at once,
                        // so the server check started next already reads the new address.
                        VelnonorApplication.preferences.edit().putString("backendServerUrl", server).apply();
                        if (getActivity() instanceof InitActivity)
                        {
                            ((InitActivity) getActivity()).startServerTask();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Trims the address, drops trailing slashes and the device manager path, and adds https://
     * when no scheme is given: " server.example:8080/ " gives "https://server.example:8080".
     */
    public static String normalize(String address)
    {
        String server = address.trim();
        int apiPath = server.indexOf("/api/deviceManager");
        if (apiPath >= 0)
        {
            server = server.substring(0, apiPath);
        }
        // Removes every trailing slash, including the one left before a cut path:
        // "s.example/api/deviceManager" goes to "s.example/" and then to "s.example".
        while (server.endsWith("/"))
        {
            server = server.substring(0, server.length() - 1);
        }
        if (!server.isEmpty() && !server.contains("://"))
        {
            server = "https://" + server;
        }
        return server;
    }
}
