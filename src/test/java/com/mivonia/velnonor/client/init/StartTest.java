/*
 * Drives the app's whole start-up under Robolectric against a local SignageServer. Each test boots
 * through boot() and then polls host.runUntil until InitActivity and after it ClientActivity are
 * in front. setUp gives every test a new server in a temporary directory and a new AppHost, and
 * tearDown stops the server. One test seeds stored settings so init reaches the server directly.
 * The other leaves them empty, so init asks for an address in a dialog that addressDialog finds
 * among InitActivity's fragments.
 */
package com.mivonia.velnonor.client.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.lock.ApplicationLockService;
import com.mivonia.velnonor.client.modes.display.ClientActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signage.server.SignageServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SignageServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new SignageServer(Files.createTempDirectory("server").toFile()).start();
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Starts the app as Android does: the launcher's BootActivity, then BOOT_COMPLETED. */
    public static void boot(AppHost host) {
        host.launch(BootActivity.class);
        // setPackage limits the broadcast to this app's own receivers; boot() is public and static
        // so other start-up runs can reuse it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
    }

    @Test
    public void startReachesTheMainScreen() {
        // a device that has run before (a first run starts from cleared settings) with its server
        // stored and the Settings lock on
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("firstRun", false)
                .putString("backendServerUrl", server.url()).putBoolean("settingsLock", true).commit();
        boot(host);
        // runUntil's boolean result is asserted, so a start that never reaches InitActivity fails
        // here rather than at the cast below.
        assertTrue(host.runUntil(() -> host.front() instanceof InitActivity, 180_000));
        // InitActivity is kept while it is in front: once ClientActivity takes over, host.front()
        // no longer returns it, but its console text is still read below.
        InitActivity init = (InitActivity) host.front();
        // The front activity's string form is the failure message, showing where start-up stopped.
        assertTrue(String.valueOf(host.front()), host.runUntil(() -> host.front() instanceof ClientActivity, 180_000));
        String console = init.console.getText().toString();
        // The console must hold the server-ok line formatted with the app name, tying the success
        // to the stored server address.
        assertTrue(console, console.contains(init.getString(R.string.init_info_server_ok, init.getString(R.string.app_name))));
        // the finished init screen started the Settings lock
        assertTrue(host.runUntil(() -> host.services.containsKey(ApplicationLockService.class), 10_000));
    }

    @Test
    public void unreachableServerAsksForAnAddressAndGoesOn() {
        // a first run: settings cleared, no server stored, the built-in address unreachable here
        boot(host);
        // A one-element array lets the lambda store the dialog it finds, since a lambda may only
        // capture effectively final locals.
        AlertDialog[] dialog = new AlertDialog[1];
        assertTrue(host.runUntil(() -> (dialog[0] = addressDialog()) != null, 180_000));
        // a mistyped address is not stored: the dialog comes back
        ((EditText) dialog[0].findViewById(android.R.id.edit)).setText("bad host name:80/");
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first dialog is kept so the wait below only accepts a different instance that is
        // showing, not the old one still attached.
        AlertDialog first = dialog[0];
        assertTrue(host.runUntil(() -> (dialog[0] = addressDialog()) != null && dialog[0] != first && dialog[0].isShowing(), 30_000));
        // The rejected address must leave backendServerUrl unset.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(host.app).getString("backendServerUrl", null));
        ((EditText) dialog[0].findViewById(android.R.id.edit)).setText(" " + server.url() + "/api/deviceManager/ ");
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof ClientActivity, 180_000));
        assertEquals(server.url(), PreferenceManager.getDefaultSharedPreferences(host.app).getString("backendServerUrl", null));
    }

    /**
     * Returns null unless InitActivity is in front, and otherwise the first DialogFragment whose
     * dialog exists, cast to AlertDialog; it is polled, so null is the usual result until the
     * dialog appears.
     */
    private AlertDialog addressDialog() {
        if (!(host.front() instanceof InitActivity)) return null;
        for (Fragment fragment : ((InitActivity) host.front()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }
}
