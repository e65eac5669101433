package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivonia.velnonor.client.services.backup.BackupService;

import java.io.File;
import java.io.IOException;

/**
 * Checks the offline content shown when the server page cannot be loaded. When the APK carries
 * offline assets and the offline folder has no index yet, the BackupService copies them (and the
 * caching rules) from the APK. Success leads on to the server check.
 */
public class MediaUpdateTask extends CallbackTask<Void, Void, Boolean>
{
    private static final AsyncLogger log = LoggerConfig.getLogger(MediaUpdateTask.class);

    private final Context context;

    public MediaUpdateTask(Context context)
    {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        File offlineIndex = new File(Uri.parse(BackupService.getOfflineIndexUrl()).getPath());
        String[] offlineAssets;
        try
        {
            offlineAssets = context.getAssets().list("offline");
        }
        catch (IOException e)
        {
            offlineAssets = null;
        }
        if (!offlineIndex.isFile() && offlineAssets != null && offlineAssets.length > 0)
        {
            log.info("Offline content not found, refreshing it from assets…");
            SystemUtils.startServiceCompat(context, new Intent(context, BackupService.class).setAction("com.mivonia.velnonor.client.services.backup.REFRESH_ASSETS"));
        }
        return true;
    }
}
