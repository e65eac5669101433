/*
 * Tests that LED commands sent through the page's msd JavaScript interface drive three kinds of
 * device: a Philips device reached over a TCP socket, a Mimo device driven by su shell commands,
 * and a Qbic device whose brightness files live under a temporary root. setUp builds that file
 * tree, points the ledSysfsRoot preference at it, opens a server socket to receive Philips frames
 * and starts the LedController. Each test then sends commands with page and polls the socket, the
 * su log or the brightness files, because the commands take effect off the test thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LEDs: the page's LED command through msd → LedCommand → LedController → Philips socket, Mimo
 * root shell, Qbic sysfs files (under the setting ledSysfsRoot).
 */
@RunWith(RobolectricTestRunner.class)
public class LedControllerTest {

    /**
     * Each su command run during the test is expected as a line of this file. SU_LOG overrides the
     * default, which is resolved against the first PATH entry.
     */
    private final File suLog = System.getenv("SU_LOG") != null ? new File(System.getenv("SU_LOG"))
            : new File(System.getenv("PATH").split(File.pathSeparator)[0], "../../target/su.log"); // stubs/bin first
    private File root;
    private ServerSocket philips;
    private JsBridge msd;
    private LedController controller;

    @Before
    public void setUp() throws IOException {
        root = Files.createTempDirectory("leds").toFile();
        // Every LED file starts empty, so brightness returns an empty string for an LED that has
        // not been written. That is how the tests tell an untouched LED from one set to 0.
        for (String led : new String[]{"power", "status", "nfc", "red", "green", "blue"}) {
            File file = new File(root, "class/leds/" + led + "/brightness");
            assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        }
        VelnonorApplication.initPreferences(RuntimeEnvironment.getApplication()); // as ClientActivity does
        // commit writes synchronously, so the root is stored before any command is sent.
        VelnonorApplication.preferences.edit().putString("ledSysfsRoot", root.getPath()).commit();
        // SocketColorTask sends to this machine's own host address, a loopback one.
        InetAddress host = InetAddress.getLocalHost();
        assertTrue(host.isLoopbackAddress());
        // Port 0 lets the system pick a free port, which each Philips command passes as
        // ledControlPort. The 20 s accept timeout makes frame fail rather than hang when no frame
        // is sent.
        philips = new ServerSocket(0, 5, host);
        philips.setSoTimeout(20000);
        // Commands go through the same JsBridge object that a ContentView registers under the name
        // msd, fetched here from its Robolectric shadow.
        msd = (JsBridge) shadowOf(new ContentView(RuntimeEnvironment.getApplication())).getJavascriptInterface("msd");
        // as ClientActivity does
        controller = new LedController();
        controller.start();
    }

    @After
    public void tearDown() throws IOException {
        controller.stop();
        philips.close();
    }

    /**
     * Sends a command as the page would: the event string is command=ledControl: followed by
     * semicolon-separated key=value settings.
     */
    private void page(String led) throws Throwable {
        msd.triggerSensorEvent("{\"event\":\"command=ledControl:" + led + "\"}");
    }

    /**
     * Takes one connection and reads exactly nine bytes from it. readFully throws if the
     * connection closes before then.
     */
    private byte[] frame() throws IOException {
        try (Socket s = philips.accept(); InputStream in = s.getInputStream()) {
            byte[] frame = new byte[9];
            new DataInputStream(in).readFully(frame);
            return frame;
        }
    }

    private String brightness(String led) throws IOException {
        return new String(Files.readAllBytes(new File(root, "class/leds/" + led + "/brightness").toPath()),
                StandardCharsets.UTF_8).trim();
    }

    private long suLines(String line) throws IOException {
        return suLog.exists() ? Files.readAllLines(suLog.toPath()).stream().filter(line::equals).count() : 0;
    }

    /**
     * Polls for up to 400 × 50 ms = 20 s, then asserts, so a timeout reports the last value read.
     */
    private void await(String led, String value) throws Exception {
        for (int i = 0; i < 400 && !brightness(led).equals(value); i++) Thread.sleep(50);
        assertEquals(value, brightness(led));
    }

    @Test
    public void pageDrivesPhilipsMimoAndQbicAndStopTurnsOff() throws Throwable {
        int port = philips.getLocalPort();
        // Colour #FF8001 must show up as the bytes FF 80 01 inside the nine-byte frame.
        page("ledControlDevice=Philips;ledControlLedLocationType=front;ledControlPort=" + port + ";ledControlColor=#FF8001");
        assertArrayEquals(new byte[]{0x09, 0x01, 0x00, (byte) 0xF3, 0x01, (byte) 0xFF, (byte) 0x80, 0x01,
                (byte) (0xFA ^ 0xFF ^ 0x80 ^ 0x01)}, frame());

        String mimo = "echo 255 > /sys/devices/platform/leds-gpio/leds/led-front-green/brightness"
                + " && echo 0 > /sys/devices/platform/leds-gpio/leds/led-front-red/brightness";
        // The count is taken before sending because the log can already hold the same command from
        // earlier runs. The wait ends as soon as one more appears, and the assertion message names
        // the log file that was checked.
        long before = suLines(mimo);
        page("ledControlDevice=Mimo;ledControlLedLocationType=front;ledControlPort=0;ledControlColor=#00ff00");
        for (int i = 0; i < 400 && suLines(mimo) == before; i++) Thread.sleep(50);
        assertEquals(suLog.getCanonicalPath(), before + 1, suLines(mimo));

        page("ledControlDevice=Qbic;ledControlLedLocationType=side;ledControlPort=0;ledControlColor=#0A0B0C");
        // Each side channel is written in decimal: 0x0A becomes red 10, 0x0B green 11 and 0x0C
        // blue 12. The test waits on blue and then expects red and green to be written already.
        await("blue", "12");
        assertEquals("10", brightness("red"));
        assertEquals("11", brightness("green"));
        // A side command leaves the front LEDs alone, so nfc is still empty.
        assertEquals("", brightness("nfc"));

        page("ledControlDevice=Qbic;ledControlLedLocationType=front;ledControlPort=0;ledControlColor=#010203");
        // Front colour #010203 maps to power 1, status 2 and nfc 3.
        await("nfc", "3");
        assertEquals("1", brightness("power"));
        assertEquals("2", brightness("status"));

        // stop() turns the last device off, front and side, before the queue ends
        controller.stop();
        await("nfc", "0");
        assertEquals("0", brightness("power"));
        await("blue", "0"); // the side LEDs are written after the front ones
    }

    @Test
    public void malformedCommandIsDroppedAndTheNextOneStillSent() throws Throwable {
        int port = philips.getLocalPort();
        // The test sends four commands in a row: a non-hex colour, a five-digit colour and an
        // unknown device, none of which may produce a frame, then a valid black one.
        page("ledControlDevice=Philips;ledControlLedLocationType=front;ledControlPort=" + port + ";ledControlColor=#GG0000");
        page("ledControlDevice=Philips;ledControlLedLocationType=front;ledControlPort=" + port + ";ledControlColor=#12345");
        page("ledControlDevice=Hue;ledControlLedLocationType=front;ledControlPort=" + port + ";ledControlColor=#FFFFFF");
        page("ledControlDevice=Philips;ledControlLedLocationType=front;ledControlPort=" + port + ";ledControlColor=#000000");
        // frame accepts only the first connection. Getting the black frame there shows that the
        // three bad commands sent nothing and did not stop later ones.
        assertArrayEquals(new byte[]{0x09, 0x01, 0x00, (byte) 0xF3, 0, 0, 0, 0, (byte) 0xFB}, frame());
    }
}
