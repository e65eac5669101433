package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.digitalpixel.client.R;
import com.mivonia.utils.shell.ShellProcess;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class SystemUtils {

    private static final AsyncLogger log = LoggerConfig.getLogger(SystemUtils.class);

    public static void dumpBundle(Bundle b)
    {
        Set<String> keys = b.keySet();
        if (keys.size() == 0)
        {
            log.warn("Bundle is empty.");
        }
        else
        {
            for (String key : keys)
            {
                log.debug("[" + key + "=" + b.get(key) + "]");
            }
        }
    }

    public static void dumpIntent(Intent i)
    {
        Bundle b = i.getExtras();
        if (b != null)
        {
            log.debug(String.format("Dumping intent (%s)…", i.getAction()));
            dumpBundle(b);
        }
        else
        {
            log.debug(String.format("Intent (%s) bundle is null.", i.getAction()));
        }
    }

    public static void openSettings(Context context) {
        if (context != null)
        {
            try
            {
                context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.unable_to_start, "android.settings.SETTINGS"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openPlayStore(Context context) {
        if (context != null)
        {
            try
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store"))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.unable_to_start, "Google Play Store"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static List<String> getGoogleAccounts(Context context) {
        List<String> gmailAccounts = new ArrayList<>();
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account account : accounts)
        {
            gmailAccounts.add(account.name);
        }
        return gmailAccounts;
    }

    public static void openApp(Context context, String packageName) {
        if (context != null && packageName != null)
        {
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i != null)
            {
                context.startActivity(i);
            }
            else
            {
                try
                {
                    // show app in play store
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.unable_to_start, "Google Play Store"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /** {@value} time format pattern for 'date -s' command */
    private static final String SET_DATE_FORMAT = "yyyyMMdd.HHmmss";

    /** {@value} time format pattern for 'date' command */
    private static final String DATE_FORMAT = "MMddHHmmyyyy.ss";

    public static boolean checkRoot()
    {
        if (RootSupport.isRooted())
        {
            log.info("RootTools check success");

            int processResult = new ShellProcess(new ShellCommand("echo msd"))
                    .setUseRoot(true)
                    .setTimeout(3)
                    .setSearchOutput(true)
                    .setLogLevel(ShellProcess.LogLevel.DEBUG)
                    .execute();

            if (processResult != 0)
            {
                log.error("Error running 'echo msd'");
                return false;
            }
            else
            {
                log.info("Running 'echo msd' success");
                return true;
            }
        }
        else
        {
            log.warn("RootTools check error");
            return false;
        }
    }

    /** sets system date via shell command
     *
     * @param date time to set
     */
    public static void setSystemDate(final Date date)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            new ShellProcess(new ShellCommand("date " + new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(date)))
                    .execute();
        }
        else
        {
            new ShellProcess(new ShellCommand("date -s " + new SimpleDateFormat(SET_DATE_FORMAT, Locale.getDefault()).format(date)))
                    .execute();
        }

    }

    /** sets system date via shell command
     *
     * @param time epoch time to set
     */
    public static void setSystemDate(long time)
    {
        setSystemDate(new Date(time));
    }

    public static boolean setTimeZone(Context context, String id)
    {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Arrays.asList(TimeZone.getAvailableIDs()).contains(id))
        {
            alarm.setTimeZone(id);
            return true;
        }
        else
            return false;
    }

    public static String getTag(Class clazz)
    {
        return getTag(clazz, null);
    }

    public static String getTag(Class clazz, String value)
    {
        String result = clazz.getName().replaceFirst("com.mivonia", "");
        return value != null ? result + "$" + value : result;
    }

    public static int getEglMaxBufferSize()
    {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay disp = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(disp, new int[2]);

        int[] numCfg = new int[1];
        egl.eglGetConfigs(disp, null, 0, numCfg);

        EGLConfig[] cfgs = new EGLConfig[numCfg[0]];
        egl.eglGetConfigs(disp, cfgs, numCfg[0], numCfg);

        int max = 0;
        int[] value = new int[1];
        for (int i = 0; i < numCfg[0]; i++)
        {
            egl.eglGetConfigAttrib(disp, cfgs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (max < value[0])
                max = value[0];
        }
        egl.eglTerminate(disp);

        return Math.max(max, 2048);
    }

    public static void startServiceCompat(Context c, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            c.startForegroundService(intent); // v26
        else
            c.startService(intent);
    }

    public static String readStream(InputStream s) throws IOException
    {
        StringBuilder result;
        byte[] buffer;
        int read;

        result = new StringBuilder();
        buffer = new byte[1024];

        while ((read = s.read(buffer)) != -1)
        {
            result.append(new String(buffer, 0, read));
        }

        return result.toString();
    }

    public static Notification buildServiceNotification(Context c, Class<?> cls)
    {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent notificationIntent = new Intent(c, cls);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent intent = PendingIntent.getActivity(c, 0,
                    notificationIntent, 0);
            NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null)
            {
                String NOTIFICATION_CHANNEL_ID = createNotificationChannel(mNotificationManager, cls.getName());

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL_ID);
                notification = notificationBuilder.setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentIntent(intent)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
            }
        }
        return notification;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static String createNotificationChannel(NotificationManager notificationManager, String channelName){
        String NOTIFICATION_CHANNEL_ID = channelName + "Notification";

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,channelName, NotificationManager.IMPORTANCE_MIN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);

        return NOTIFICATION_CHANNEL_ID;
    }

    /** @return CameraInfo.CAMERA_FACING_*  */
    public static int getCameraFacing(Context context)
    {
        int facing = -1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    break;
                }
            }
        }
        else
        {
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (camManager != null)
            {
                try
                {
                    String[] cameraIds = camManager.getCameraIdList();
                    for (String id : cameraIds)
                    {
                        CameraCharacteristics characteristics = camManager.getCameraCharacteristics(id);
                        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK)
                        {
                            facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                            break;
                        }
                    }
                }
                catch (CameraAccessException ignore)
                {}
            }
        }
        if (facing == -1)
        {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        return facing;
    }

    public static void shutdownExecutor(ExecutorService executorService)
    {
        if (executorService != null)
        {
            executorService.shutdownNow();
            try
            {
                if (!executorService.awaitTermination(3, TimeUnit.SECONDS))
                {
                    log.warn("Sampling executor haven't been terminated in 3 seconds.");
                }
            }
            catch (InterruptedException e)
            {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

}
