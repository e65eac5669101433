/*
 * Runs as a started Android service that backs up and restores the app's shared preferences XML
 * file and its cache database, and copies bundled assets into app storage. onCreate sets up a
 * foreground notification on Android O and later, one background thread, and the paths of the live
 * files and their backups. onStartCommand maps each intent action to a task on that thread, so
 * backup, restore and asset refresh tasks run one at a time in the order they were scheduled.
 * RestoreTask fills preferences from the backup XML, or from defaults on a first run, and copies
 * the database backup over a newly created database. It reports completion to other threads
 * through the running flag and completionLock, and onDestroy interrupts whatever task is in
 * progress.
 */
package com.mivonia.velnonor.client.services.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.mivonia.velnonor.client.VelnonorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import unnamed.BuildConstants;
import unnamed.CacheDatabase;
import unnamed.FileUtils;
import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.SystemUtils;

/**
 * This service provides data backup/restore and offline files refresh from APK.
 */
public class BackupService extends Service
{
    private static final AsyncLogger log = LoggerConfig.getLogger(BackupService.class);

    /**
     * True only while a RestoreTask is running. It is volatile so that threads polling isRunning()
     * see the value written by the backup thread.
     */
    private static volatile boolean running;
    /**
     * Private monitor that RestoreTask waits on in 1 ms steps while the cache database opens.
     */
    private static final Object waitLock = new Object();

    /**
     * RestoreTask calls notifyAll on this monitor after clearing running. Another thread can wait
     * on it and then check isRunning() to learn that a restore has finished.
     */
    public static final Object completionLock = new Object();

    /**
     * Shared by every instance and by the static helpers, which is why ensureOfflineDir and
     * getOfflineIndexUrl can be used without a running service.
     */
    private static final File offlineDir = new File(FileUtils.getDirectoryPath(), "offline");

    private AssetManager assetManager;
    private ScheduledExecutorService executor;
    /**
     * Handle to the repeating backup started by START_BACKUP. It is kept so that a later
     * START_BACKUP can cancel it before scheduling a new one.
     */
    private ScheduledFuture<?> backupFuture;

    /**
     * Set once in onCreate and then only read by the tasks and by removePreferencesBackup.
     */
    private File backupDir, sharedPrefsFile, prefsBackupFile, databaseFile, dbBackupFile;

    @Override
    public void onCreate()
    {
        log.debug("onCreate-Begin");

        // Only Android O and later needs startForeground here. On older versions the service runs
        // without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent notificationIntent = new Intent(this, BackupService.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                final String channelId = createNotificationChannel(notificationManager);

                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentIntent(contentIntent)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();
                // Id 2 is the same id that onDestroy cancels. If the notification manager is null,
                // the service is never put in the foreground.
                startForeground(2, notification);
            }
        }

        assetManager = getAssets();
        // A single thread means a backup, a restore and an asset refresh never overlap. A task
        // scheduled while another runs waits behind it.
        executor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory(SystemUtils.getTag(BackupService.class, "BackupThread")));

        // Backup files
        backupDir = getDir("backup", MODE_PRIVATE);
        // The backup copy keeps the same file name as the live preferences file, so it can be
        // parsed the same way in restorePreferencesFromXml.
        prefsBackupFile = new File(backupDir, "com.digitalpixel.client_preferences.xml");
        // Android stores SharedPreferences under dataDir/shared_prefs as XML, and BackupTask
        // copies this file as raw bytes.
        sharedPrefsFile = new File(getApplicationInfo().dataDir, "shared_prefs" + File.separator + "com.digitalpixel.client_preferences.xml");

        dbBackupFile = new File(backupDir, "CacheFiles.db");
        // getDatabasePath gives the location of the live database, which BackupTask reads and
        // RestoreTask may overwrite.
        databaseFile = getDatabasePath("CacheFiles.db");

        log.debug("onCreate-End");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        // The service is only started with intents and never bound, so no binder is returned.
        return null;
    }

    @Override
    public void onDestroy()
    {
        log.debug("onDestroy-Begin");

        if (executor != null)
        {
            // if the task queue would not be empty - stop execution without waiting anything from it
            executor.shutdownNow();
            try
            {
                // Gives the interrupted task up to 3 seconds to stop. If it takes longer, only a
                // warning is logged, and teardown goes on regardless.
                if (!executor.awaitTermination(3, TimeUnit.SECONDS))
                {
                    log.warn("Pool haven't been terminated in 3 seconds.");
                }
            }
            catch (InterruptedException e)
            {
                // If the wait itself is interrupted, shutdownNow is called again and the interrupt
                // flag is set back for the caller.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // cancel the foreground notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.cancel(2);
        }

        super.onDestroy();

        log.debug("onDestroy-End");
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager)
    {
        // Creating a channel whose id already exists does not change its importance, so calling
        // this on every onCreate is harmless.
        String channelId = "BackupServiceNotification";
        String channelName = BackupService.class.getName();
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, as the system delivers when it restarts a sticky service, and an intent
        // without an action both do nothing here.
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                switch (action)
                {
                    // The actions below use executor.schedule with a zero delay, so they run on
                    // the backup thread after any task already queued.
                    case "com.mivonia.velnonor.client.services.backup.REFRESH_ASSETS":
                        log.info("Assets refresh action obtained.");
                        executor.schedule(new AssetsRefreshTask(), 0, TimeUnit.MILLISECONDS);
                        break;

                    case "com.mivonia.velnonor.client.services.backup.START_BACKUP":
                        log.info("Start backup action obtained.");
                        // Cancelling with true interrupts a backup that is running. BackupTask
                        // checks for that interrupt before it copies the database.
                        if (backupFuture != null && !backupFuture.isDone())
                        {
                            backupFuture.cancel(true);
                        }
                        // The first backup runs 10 minutes after this action, then every 10
                        // minutes after that (at 10, 20, 30 minutes), until it is cancelled or the
                        // executor shuts down.
                        backupFuture = executor.scheduleAtFixedRate(new BackupTask(), 10, 10, TimeUnit.MINUTES);
                        break;

                    case "com.mivonia.velnonor.client.services.backup.INSTANT_BACKUP":
                        log.verbose("Instant backup action obtained.");
                        executor.schedule(new BackupTask(), 0, TimeUnit.MILLISECONDS);
                        break;

                    case "com.mivonia.velnonor.client.services.backup.RESTORE_BACKUP":
                        log.info("Restore backups action obtained.");
                        executor.schedule(new RestoreTask(), 0, TimeUnit.MILLISECONDS);
                        break;

                    case "com.mivonia.velnonor.client.service.backup.REMOVE_PREFERENCES_BACKUP":
                        log.info("Remove preferences action obtained.");
                        // Unlike the other actions, this runs straight away on the thread that
                        // calls onStartCommand, not on the backup thread.
                        removePreferencesBackup();
                        break;

                    // Any action not listed above stops the service.
                    default:
                        stopSelf();
                        break;
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which then
        // calls onStartCommand with a null intent.
        return START_STICKY;
    }

    public static boolean isRunning()
    {
        return running;
    }

    private static boolean ensureOfflineDir()
    {
        // Succeeds when the directory already exists or mkdirs creates it. It returns false only
        // when both fail.
        if (!offlineDir.isDirectory() && !offlineDir.mkdirs())
        {
            log.warn("Error creating offline directory.");
            return false;
        }
        return true;
    }

    public static String getOfflineIndexUrl()
    {
        ensureOfflineDir();
        // The directory check's result is ignored, so the URL is returned whether or not the
        // directory exists.
        return "file://" + new File(offlineDir, "index.html").getAbsolutePath();
    }

    private void removePreferencesBackup()
    {
        // On O and later, Files.delete throws when the file is missing, and that case is logged as
        // an error. The older branch checks first and logs a warning instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {
                Files.delete(prefsBackupFile.toPath());
            }
            catch (IOException e)
            {
                log.error("Preferences backup remove was unsuccessful.", e);
            }
        }
        else
        {
            if (prefsBackupFile.isFile())
            {
                if (prefsBackupFile.delete())
                {
                    log.debug("Preferences backup was removed successfully.");
                }
                else
                {
                    log.warn("Preferences backup remove was unsuccessful.");
                }
            }
            else
            {
                log.warn("Preferences backup is not found, nothing to remove.");
            }
        }
    }

    /**
     * Parses the backup XML in the format Android writes for SharedPreferences and puts each typed
     * entry into prefEdit. It returns false on parser or I/O errors so that the caller can fall
     * back to defaults.
     */
    private boolean restorePreferencesFromXml(SharedPreferences.Editor prefEdit)
    {
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document xmlDocument = dBuilder.parse(prefsBackupFile);

            xmlDocument.getDocumentElement().normalize();

            // The first map element is the root of the SharedPreferences XML. All entries are its
            // children, each tagged by type and carrying a name attribute.
            Node mapElement = xmlDocument.getElementsByTagName("map").item(0);
            if (mapElement.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element)mapElement;
                // getElementsByTagName searches all descendants, not just direct children. So the
                // string list also holds the strings nested inside each set element.
                NodeList nListBoolean = element.getElementsByTagName("boolean");
                NodeList nListString = element.getElementsByTagName("string");
                NodeList nListInt = element.getElementsByTagName("int");
                NodeList nListFloat = element.getElementsByTagName("float");
                NodeList nListLong = element.getElementsByTagName("long");
                NodeList nListStringSet = element.getElementsByTagName("set");

                // Boolean entries
                for (int i = 0; i < nListBoolean.getLength(); i++)
                {
                    Element boolElement = (Element)nListBoolean.item(i);
                    // Each put is followed by apply(), so entries are committed one at a time as
                    // they are read. Boolean.parseBoolean gives false for any value other than
                    // "true".
                    prefEdit.putBoolean(boolElement.getAttribute("name"),
                            Boolean.parseBoolean(boolElement.getAttribute("value"))).apply();
                }

                // String entries
                for (int i = 0; i < nListString.getLength(); i++)
                {
                    Element strElement = (Element)nListString.item(i);
                    // members of a string set are read with their set below
                    if (strElement.getParentNode() != element)
                        continue;
                    prefEdit.putString(strElement.getAttribute("name"), strElement.getTextContent()).apply();
                }

                // Integer entries
                for (int i = 0; i < nListInt.getLength(); i++)
                {
                    Element intElement = (Element)nListInt.item(i);
                    // The int, float and long values are read from the value attribute. Strings
                    // and set members are read from the element's text content instead.
                    prefEdit.putInt(intElement.getAttribute("name"), Integer.parseInt(intElement.getAttribute("value"))).apply();
                }

                // Float entries
                for (int i = 0; i < nListFloat.getLength(); i++)
                {
                    Element floatElement = (Element)nListFloat.item(i);
                    prefEdit.putFloat(floatElement.getAttribute("name"), Float.parseFloat(floatElement.getAttribute("value"))).apply();
                }

                // Long entries
                for (int i = 0; i < nListLong.getLength(); i++)
                {
                    Element longElement = (Element)nListLong.item(i);
                    prefEdit.putLong(longElement.getAttribute("name"), Long.parseLong(longElement.getAttribute("value"))).apply();
                }

                // String Set entries
                for (int i = 0; i < nListStringSet.getLength(); i++)
                {
                    // A new set is built for each set element, so members never leak between sets.
                    // Duplicate members collapse into a single entry.
                    Set<String> stringSet = new HashSet<>();
                    Element setElement = (Element)nListStringSet.item(i);
                    NodeList nListStringSetString = setElement.getElementsByTagName("string");

                    for (int j = 0; j < nListStringSetString.getLength(); j++)
                    {
                        stringSet.add(nListStringSetString.item(j).getTextContent());
                    }

                    prefEdit.putStringSet(setElement.getAttribute("name"), stringSet).apply();
                }

            }
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            log.error(e);
            return false;
        }
        return true;
    }

    /**
     * Copies sourceFile over destFile, replacing any existing file. It is static so that other
     * code can use it without a service instance.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On O and later, the java.nio.file copy also keeps file attributes such as the
            // modification time.
            Files.copy(Paths.get(sourceFile.toURI()), Paths.get(destFile.toURI()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        else
        {
            // Opening the output with append set to false truncates destFile, so a shorter source
            // does not leave old bytes at the end.
            try (FileInputStream inputStream = new FileInputStream(sourceFile);
                 FileOutputStream outputStream = new FileOutputStream(destFile, false))
            {
                FileChannel source = inputStream.getChannel();
                FileChannel destination = outputStream.getChannel();
                // Transfers from position 0 for the whole size the source channel reports at the
                // moment of the call.
                source.transferTo(0, source.size(), destination);
            }
        }
    }

    /**
     * Copies the live preferences file and the database file into backupDir. It is scheduled once
     * by INSTANT_BACKUP and repeatedly by START_BACKUP.
     */
    class BackupTask implements Runnable
    {
        private BackupTask() {}

        @Override
        public void run()
        {
            // getDir in onCreate creates the backup directory, so this check normally passes. If
            // the directory is missing, the task does nothing.
            if (backupDir != null && backupDir.exists())
            {
                log.debug("Backing up application data…");

                // copy preferences backup file
                if (sharedPrefsFile != null && prefsBackupFile != null)
                {
                    try
                    {
                        // A failed preferences copy is only logged, and the database copy below is
                        // still tried.
                        BackupService.copyFile(sharedPrefsFile, prefsBackupFile);
                        log.info("Preferences backup created.");
                    }
                    catch (IOException e)
                    {
                        log.error(e);
                    }
                }

                // Stops between the two copies when the task was cancelled with an interrupt or
                // the executor was shut down. This keeps a cancelled backup from also copying the
                // database.
                if (Thread.currentThread().isInterrupted())
                    return;

                // copy database backup file if exists
                if (databaseFile != null && databaseFile.exists())
                {
                    if (dbBackupFile != null)
                    {
                        try
                        {
                            BackupService.copyFile(databaseFile, dbBackupFile);
                            log.info("Caching db backup created.");
                        }
                        catch (IOException e)
                        {
                            log.error(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when the app starts: restores preferences on a first run, clears a stored wait value,
     * then restores the database if it was just created. Callers learn it is finished from the
     * running flag and completionLock.
     */
    class RestoreTask implements Runnable
    {
        private RestoreTask() {}

        @Override
        public void run()
        {
            running = true;

            // open the database to create it just now if it not exists
            CacheDatabase cacheDb = CacheDatabase.getInstance(BackupService.this);

            // if it's first run of the application - restore preferences from backup immediately
            if (VelnonorApplication.preferences.getBoolean("firstRun", true))
            {
                log.debug("Device preferences seems to be created just now.");

                SharedPreferences.Editor prefEdit = VelnonorApplication.preferences.edit();
                // Starts from empty preferences, so only entries from the backup, or the defaults
                // below, remain.
                prefEdit.clear().apply();

                // Defaults are used when there is no backup file or it fails to parse. A backup
                // file holds its own firstRun value, while the defaults set it to false so this
                // branch is skipped on later runs.
                if (!prefsBackupFile.exists() || !restorePreferencesFromXml(prefEdit))
                {
                    log.debug("Preferences backup not exists, initializing with defaults…");
                    prefEdit
                            .putBoolean("firstRun", false)
                            .putBoolean("automaticUpdate", true)
                            .putBoolean("showDeviceInfo", true)
                            .putBoolean("showConsole", false)
                            .putBoolean("showDebug", !BuildConstants.LOGGING_ENABLED)
                            .putBoolean("showDebugBrowser", !BuildConstants.LOGGING_ENABLED)
                            .putBoolean("caching", true)
                            .putInt("previewFrequency", 600)
                            .apply();
                }
                else
                {
                    log.debug("Preferences restored from backup xml.");
                }
            }
            else
            {
                // On any run after the first, the preferences backup is deleted. The next
                // BackupTask writes it again from the live file.
                removePreferencesBackup();
            }

            // after restoring the backup reset registrationFailedWait
            VelnonorApplication.preferences
                    .edit()
                    .remove("registrationFailedWait")
                    .apply();

            // wait for CacheDatabase instance opened at first
            while (!cacheDb.isOpened())
            {
                log.info("Waiting for CacheDatabase opening…");
                // Each pass waits at most 1 ms before checking isOpened again. The
                // InterruptedException is swallowed, so the loop keeps polling.
                synchronized (waitLock)
                {
                    try
                    {
                        waitLock.wait(1);
                    }
                    catch (InterruptedException ignored) {}
                }
            }

            // if database was just created (empty) - restore it from backup
            if (cacheDb.isCreated() && dbBackupFile.exists())
            {
                log.debug("Empty database was created, restoring backup…");

                try
                {
                    BackupService.copyFile(dbBackupFile, databaseFile);
                }
                catch (IOException e)
                {
                    log.error(e);
                }
            }

            // Cleared before notifyAll, so a thread woken from completionLock sees isRunning()
            // return false.
            running = false;

            synchronized (BackupService.completionLock)
            {
                BackupService.completionLock.notifyAll();
            }
        }
    }

    /**
     * Copies the bundled cache rule file into the files directory, then each asset under offline
     * into offlineDir, replacing files of the same name.
     */
    class AssetsRefreshTask implements Runnable
    {
        private AssetsRefreshTask() {}

        @Override
        public void run()
        {
            log.debug("Refreshing caching rules from assets…");

            // Both streams are closed by try-with-resources even when a read or write fails. A
            // failed copy here is logged, and the offline refresh below still runs.
            try (InputStream in = assetManager.open("cacheRuleSet.json");
                 OutputStream out = new FileOutputStream(new File(getFilesDir(), "cacheRuleSet.json")))
            {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            catch (IOException e)
            {
                log.error("Failed to copy cacheRuleSet.");
            }

            if (ensureOfflineDir())
            {
                log.debug("Refreshing offline folder from assets…");

                String[] files;
                try
                {
                    // If the asset list cannot be read, the offline refresh is abandoned after the
                    // cache rule file has been copied.
                    files = assetManager.list("offline");
                }
                catch (Exception e)
                {
                    log.error("Error while getting offline file list!", e);
                    return;
                }

                if (files != null)
                {
                    // One 1 KB buffer is reused for every file, since files are copied one after
                    // another on this single thread.
                    byte[] buffer = new byte[1024];

                    for (String filename : files)
                    {
                        File outFile = new File(offlineDir, filename);
                        // Each file has its own try block, so a failure on one file is logged and
                        // the loop moves on to the next.
                        try (OutputStream out = new FileOutputStream(outFile))
                        {
                            try (InputStream in = assetManager.open("offline" + File.separator + filename))
                            {
                                int read;
                                while ((read = in.read(buffer)) != -1)
                                {
                                    // stop the whole refresh when interrupted
                                    if (Thread.interrupted())
                                        return;
                                    out.write(buffer, 0, read);
                                }
                                log.debug(String.format("Offline file copied: %s", filename));
                            }
                        }
                        catch (IOException e)
                        {
                            log.error(String.format("Failed to copy offline file: %s", filename), e);
                        }
                    }
                }
            }
        }
    }
}
