/*
 * Sends printer commands from a page through the msd bridge and checks what reaches PrintService,
 * ScanService and CopyletBroadcast, whose static request lists tearDown clears. A copier joblet
 * broadcast and the device-info command each come back as a JOB_DONE intent to HpJobDoneReceiver.
 * Each one ends in the REFUSED log line, and nothing is posted on EventBus. AppHost provides the
 * app and advances queued work through step and runUntil. log gathers every LoggerConfig message,
 * so tests can count exact lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hp.jetadvantage.link.api.copier.CopyAttributes;
import com.hp.jetadvantage.link.api.job.CopyJobData;
import com.hp.jetadvantage.link.api.job.JobInfo;
import com.hp.jetadvantage.link.api.printer.PrintAttributes;
import com.hp.jetadvantage.link.api.scanner.ScanAttributes;
import com.mivonia.velnonor.client.AppHost;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;
import com.mivonia.velnonor.client.modules.hpprinter.HpJobDoneReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * HP printer: the page's printer command through msd → HpCommandEvent → HpPrinterController →
 * HpPrinterService → the HP SDK stand-in, and job completion back through HpJobDoneReceiver to
 * SensorEvent.dispatch (refused there: no ENTERPRISE licence).
 */
@RunWith(RobolectricTestRunner.class)
public class HpPrinterControllerTest {

    /**
     * Exact log line counted once per JOB_DONE that reaches dispatch.
     */
    private static final String REFUSED = "Enterprise license is required for sending sensor event.";
    private final AppHost host = new AppHost();
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Filled by onSensorEvent from EventBus; it must stay empty when dispatch refuses.
     */
    private final List<SensorEvent> posted = new ArrayList<>();
    /**
     * Handle returned by addCallback, needed to remove the callback in tearDown.
     */
    private String logHandle;
    private JsBridge msd;
    private HpPrinterController controller;

    @Subscribe
    public void onSensorEvent(SensorEvent event) {
        posted.add(event);
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CopyletProvider.class, CopyletProvider.AUTHORITY);
        logHandle = LoggerConfig.addCallback(log::add);
        EventBus.getDefault().register(this);
        msd = (JsBridge) shadowOf(new ContentView(host.app)).getJavascriptInterface("msd");
        // as ClientActivity does
        controller = new HpPrinterController(host.app);
        controller.startService();
        // Runs the work queued by startService, so the controller is ready before a test sends
        // commands.
        host.step();
    }

    @After
    public void tearDown() {
        controller.stopService();
        EventBus.getDefault().unregister(this);
        LoggerConfig.removeCallback(logHandle);
        PrintService.requests.clear();
        ScanService.requests.clear();
        CopyletBroadcast.requests.clear();
    }

    private void page(String command) throws Throwable {
        // Wraps the command as the event "command=hpPrinterEvent:<command>".
        msd.triggerSensorEvent("{\"event\":\"command=hpPrinterEvent:" + command + "\"}");
    }

    private long count(String message) {
        // Counts only exact matches, so the refusal line is counted once per occurrence.
        return log.stream().filter(message::equals).count();
    }

    @Test
    public void pageRunsPrintScanCopyAndJobDoneReachesDispatch() throws Throwable {
        page("HP_PRINTER_PRINT");
        page("HP_PRINTER_QUICK_SCAN");
        page("HP_PRINTER_COPY");
        // Lets the three queued commands reach their services before the request lists are
        // checked.
        host.step();
        assertEquals(1, PrintService.requests.size());
        // first holds the job attributes and second the settings object. The settings UI is shown
        // for print and copy but not for scan.
        PrintAttributes print = PrintService.requests.get(0).first;
        assertEquals(PrintAttributes.ColorMode.COLOR, print.colorMode);
        assertEquals(PrintAttributes.Duplex.NONE, print.duplex);
        assertEquals(1, print.copies);
        assertTrue(PrintService.requests.get(0).second.mShowSettingsUi);
        assertEquals(1, ScanService.requests.size());
        assertEquals(300, ScanService.requests.get(0).first.resolution);
        assertEquals(ScanAttributes.ColorMode.COLOR, ScanService.requests.get(0).first.colorMode);
        assertFalse(ScanService.requests.get(0).second.mShowSettingsUi);
        assertEquals(1, CopyletBroadcast.requests.size());
        assertEquals(CopyAttributes.ScanSize.A4, CopyletBroadcast.requests.get(0).copy.scanSize);
        assertTrue(CopyletBroadcast.requests.get(0).copylet.mShowSettingsUi);

        // device info comes back as the extra of JOB_DONE to the app's own receiver
        page("HP_PRINTER_DEVICE_INFO");
        // the copier reports the copy complete
        Intent joblet = new Intent("com.hp.jetadvantage.link.intent.action.joblet")
                .putExtra("rid", "r1").putExtra("state", "complete")
                .putExtra("jobInfo", new JobInfo(JobInfo.JobType.COPY, "copy", new CopyJobData(1, 1)));
        host.app.sendBroadcast(joblet);
        // Two refusals are awaited, one for each JOB_DONE, from the device info and the copy.
        assertTrue(host.runUntil(() -> count(REFUSED) == 2, 20000));
        List<String> extras = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("info.velnonor.module.hp.JOB_DONE".equals(intent.getAction())) {
                assertEquals(host.app.getPackageName(), intent.getComponent().getPackageName());
                assertEquals(HpJobDoneReceiver.class.getName(), intent.getComponent().getClassName());
                extras.add(intent.getStringExtra("extra"));
            }
        }
        assertEquals(2, extras.size());
        // One of the two intents carries no extra. Removing it leaves the device info.
        assertTrue(extras.remove(null));
        assertTrue(extras.get(0), extras.get(0).contains("STANDIN0001"));
        // refused without an ENTERPRISE licence: nothing is posted to the page
        assertTrue(posted.isEmpty());
    }

    @Test
    public void unknownCommandStartsNothing() throws Throwable {
        page("HP_PRINTER_FAX");
        // An unknown command starts no service, and the parse failure is logged exactly once.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(host.runUntil(() -> count("Cannot parse Hp printer command!") == 1, 20000));
        assertTrue(PrintService.requests.isEmpty() && ScanService.requests.isEmpty() && CopyletBroadcast.requests.isEmpty());
    }
}
