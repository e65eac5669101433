/*
 * Android service that drives an HP printer with print, scan, copy and device-info commands sent
 * in start intents. onCreate registers a job observer and launches initialization, which ends in
 * onInitialized, building a handler for each reported capability, or in onUnsupported, stopping
 * the service. onStartCommand maps the command extra to a handler call launched on a main-thread
 * coroutine scope. Completed tasks and device info go back as job-done broadcasts to
 * HpJobDoneReceiver.
 */
package info.velnonor.module.hp

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.support.annotation.VisibleForTesting
import com.mivonia.velnonor.client.modules.hpprinter.HpJobDoneReceiver
import info.velnonor.module.hp.handler.DeviceInfoHandler
import info.velnonor.module.hp.handler.PrinterHandler
import info.velnonor.module.hp.utils.HpCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import unnamed.CapsSet
import unnamed.CopyHandler
import unnamed.HpJobObserver
import unnamed.LoggerConfig
import unnamed.PrintHandler
import unnamed.PrinterInitCallback
import unnamed.PrinterInitHandler
import unnamed.PrinterTaskCallback
import unnamed.ScanHandler
import unnamed.SystemUtils

class HpPrinterService : Service(), PrinterInitCallback, PrinterTaskCallback {
    companion object {
        private val logger = LoggerConfig.getLogger(HpPrinterService::class.java)
    }

    private var initialized = false
    private var printer: PrintHandler? = null
    private var scanner: ScanHandler? = null
    private var copier: CopyHandler? = null
    /**
     * SupervisorJob lets one failing coroutine end without cancelling the others; cancelling it in
     * onDestroy cancels every coroutine launched on scope.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + supervisorJob)
    /**
     * Built on first use in onCreate with its own HandlerThread, so the observer's Handler runs
     * off the main thread.
     */
    private val jobObserver: HpJobObserver by lazy {
        val thread = HandlerThread("JobObserverHandlerThread")
        thread.start()
        val handler = Handler(thread.looper)
        HpJobObserver(handler, this)
    }

    /**
     * Returning null means the service can't be bound and is driven only through start intents.
     */
    override fun onBind(intent: Intent) : IBinder?  = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.debug("onStartCommand-Begin")
        intent?.let {
            val hpCommandString = it.getStringExtra("hpCommandExtra")
            if (hpCommandString != null) {
                // valueOf throws IllegalArgumentException for a string that names no HpCommand
                // constant; an intent without the extra is ignored.
                val hpCommand = HpCommand.valueOf(hpCommandString)
                when(hpCommand) {
                    HpCommand.HP_PRINTER_PRINT -> print()
                    HpCommand.HP_PRINTER_SCAN -> scan()
                    HpCommand.HP_PRINTER_COPY -> copy()
                    HpCommand.HP_PRINTER_QUICK_COPY -> quickCopy()
                    HpCommand.HP_PRINTER_QUICK_SCAN -> quickScan()
                    HpCommand.HP_PRINTER_DEVICE_INFO -> deviceInfo()
                }
            }
        }
        logger.debug("onStartCommand-End")
        return Service.START_STICKY
    }

    override fun onDestroy() {
        logger.debug("onDestroy-Begin")
        supervisorJob.cancel()
        jobObserver.unregister(this)
        initialized = false
        super.onDestroy()
        logger.debug("onDestroy-End")
    }

    override fun onCreate() {
        logger.debug("onCreate-Begin")
        super.onCreate()
        // Started with startForegroundService on Android O and later, so it must run in the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(5, SystemUtils.buildServiceNotification(this, HpPrinterService::class.java))
        }
        jobObserver.register(this)
        // Initialization runs asynchronously, so commands that arrive before onInitialized find
        // the handlers null and the safe calls skip them.
        init()
        logger.debug("onCreate-End")
    }

    private fun deviceInfo() {
        scope.launch {
            // The info's string form becomes the broadcast extra, so HpJobDoneReceiver dispatches
            // "jobDone : " followed by it.
            val info = DeviceInfoHandler(this@HpPrinterService).getDeviceInfo()
            sendBroadcast(buildJobDoneIntent(info.toString()))
        }
    }

    fun init() {
        //Initialize and discover printer capabilities.
        scope.launch {
            PrinterInitHandler(this@HpPrinterService)
                    .initialize(this@HpPrinterService)
        }
    }

    /**
     * Each command launches on scope and uses a safe call, so it does nothing when the printer
     * reported no matching capability.
     */
    private fun print() {
        scope.launch {
            printer?.startPrinting()
        }
    }

    /**
     * Scan and copy pass true, while quickScan and quickCopy pass false to the same handler
     * methods.
     */
    private fun scan() {
        scope.launch {
            scanner?.startScan(true)
        }
    }

    private fun copy() {
        scope.launch {
            copier?.startCopy(true)
        }
    }

    private fun quickCopy() {
        scope.launch {
            copier?.startCopy(false)
        }
    }

    private fun quickScan() {
        scope.launch {
            scanner?.startScan(false)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun defaultJobDoneIntent() : Intent {
        return buildJobDoneIntent(null)
    }

    /**
     * @param extraString extra attached to the job done event
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildJobDoneIntent(extraString: String?) : Intent{
        return Intent().apply {
            action = "info.velnonor.module.hp.JOB_DONE"
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            // The broadcast goes only to this app's HpJobDoneReceiver. FLAG_INCLUDE_STOPPED_PACKAGES
            // lets it reach a stopped package too.
            component = ComponentName(packageName, HpJobDoneReceiver::class.java.name)
            extraString?.let {
                this.putExtra("extra", it)
            }
        }
    }

    /**
     * A handler is created only for a non-null capability, so a print-only printer leaves scanner
     * and copier null.
     */
    override fun onInitialized(caps: CapsSet) {
        caps.printCaps?.let {
            printer = PrintHandler(this, it, this)
        }
        caps.scanCaps?.let {
            scanner = ScanHandler(this, it, this)
        }
        caps.copyCaps?.let {
            copier = CopyHandler(this, it, this)
        }
        initialized = true
    }

    /**
     * stopSelf leads to onDestroy, which cancels pending coroutines and unregisters the job
     * observer.
     */
    override fun onUnsupported() {
        logger.error("Printer Service Initialization failed!")
        stopSelf()
    }

    /**
     * Every completed task sends the same job-done broadcast with no extra, whatever its type.
     */
    override fun onTaskCompleted(type: PrinterHandler.TaskType) {
        sendBroadcast(defaultJobDoneIntent())
    }

    override fun onTaskLaunched(type: PrinterHandler.TaskType) {
    }


}
