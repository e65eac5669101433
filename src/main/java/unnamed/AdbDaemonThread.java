package unnamed;

import android.support.annotation.Nullable;

import com.mivonia.utils.shell.ShellProcess;

public class AdbDaemonThread extends Thread
{
    private boolean running;

    private AdbDaemonThread()
    {
        super("RunAdbDaemonThread");
    }

    public static AdbDaemonThread getInstance()
    {
        if (instance == null)
        {
            //noinspection SynchronizationOnStaticField
            synchronized (LOCK)
            {
                if (instance == null)
                    instance = new AdbDaemonThread();
            }
        }
        else if (!instance.running)
        {
            synchronized (LOCK)
            {
                if (instance != null && !instance.running)
                    instance = new AdbDaemonThread();
            }
        }
        return instance;
    }

    @Override
    public void run()
    {
        running = true;

        // initial wait of up to 10 sec before the first check
        synchronized (LOCK)
        {
            try { LOCK.wait(10000); }
            catch (InterruptedException ignore) {}
        }

        while (running && Thread.currentThread().isAlive())
        {
            // check value of prop & status
            // restart daemon unless both match the desired state
            if (new ShellProcess(new ShellCommand("getprop service.adb.tcp.port"))
                    .setLogLevel(ShellProcess.LogLevel.NONE)
                    .setSearchOutput(true)
                    .setExpectedOutput("5555")
                    .execute() != 0
                    ||
                    new ShellProcess(new ShellCommand("getprop init.svc.adbd"))
                            .setLogLevel(ShellProcess.LogLevel.NONE)
                            .setSearchOutput(true)
                            .setExpectedOutput("running")
                            .execute() != 0)
            {
                new ShellProcess(new ShellCommand("setprop service.adb.tcp.port 5555")
                        .thenCommand("stop adbd")
                        .thenCommand("start adbd"))
                        .setSearchOutput(true)
                        .execute();
            }

            // wait for interrupt or notify or 60 sec timeout
            synchronized (LOCK)
            {
                try { LOCK.wait(60000); }
                catch (InterruptedException ignore) {}
            }
        }

        running = false;
    }

    public void stopRunning()
    {
        if (running)
        {
            running = false;
            interrupt();
        }
    }

    public void wake()
    {
        synchronized (LOCK)
        {
            LOCK.notifyAll();
        }
    }

    @Nullable
    public static AdbDaemonThread peekInstance()
    {
        return instance;
    }

    private static AdbDaemonThread instance;

    private static final Object LOCK = new Object();
}
