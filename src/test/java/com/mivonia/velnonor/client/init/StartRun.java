package com.mivonia.velnonor.client.init;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;

import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.modes.display.ClientActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import signage.server.SignageServer;

/**
 * The start command (README): runs the app on Robolectric as a device would start it, against the
 * signage server stand-in on 127.0.0.1, prints what the screens show and writes a PNG of the main
 * screen to target/start-screen.png. Not part of the test suite (run with -Dtest=StartRun).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        SignageServer server = new SignageServer(Files.createTempDirectory("server").toFile()).start();
        AppHost host = new AppHost();
        if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        // a device that has run before (a first run starts from cleared settings) with its server stored
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("firstRun", false)
                .putString("backendServerUrl", server.url()).commit();
        StartTest.boot(host);
        host.runUntil(() -> host.front() instanceof InitActivity, 90_000);
        InitActivity init = (InitActivity) host.front();
        boolean started = host.runUntil(() -> host.front() instanceof ClientActivity, 90_000);
        host.runUntil(() -> !server.devices().isEmpty() && server.subscribers(server.devices().get(0).id) > 0, 30_000);
        if (init != null) System.out.println("== init screen ==\n" + init.console.getText());
        host.runUntil(() -> false, 3_000);
        if (started) {
            for (int id : new int[]{com.digitalpixel.client.R.id.name, com.digitalpixel.client.R.id.server, com.digitalpixel.client.R.id.ip}) {
                System.out.println("== main screen: " + ((android.widget.TextView) host.front().findViewById(id)).getText());
            }
        }
        View screen = host.front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== main screen: " + host.front().getClass().getSimpleName() + ", devices on the server: "
                + server.devices().size() + ", screenshot: " + png);
        server.stop();
        assertTrue(started);
    }
}
