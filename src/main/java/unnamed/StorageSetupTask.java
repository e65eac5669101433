/*
 * Checks storage on a background thread, one step after another: the user-file directory must
 * exist, then the cache root is created, then the app's files directory must be available. The
 * first failing step returns false and skips the rest; the result goes to the listener on the main
 * thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Prepares the application storage (the user-file directory and the cache root below it) and
 * reports to the listener whether the start may go on.
 */
public class StorageSetupTask extends AsyncTask<Void, Void, Boolean>
{
    private static final AsyncLogger log = LoggerConfig.getLogger(StorageSetupTask.class);

    private final Context context;
    private final InitListener listener;

    public StorageSetupTask(Context context, InitListener listener)
    {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        File directory = new File(FileUtils.getDirectoryPath());
        // Nothing here creates the directory: a missing path, or a file in its place, fails the
        // check.
        if (!directory.isDirectory())
        {
            log.error("Directory for user files cannot be created: " + directory);
            return false;
        }

        try
        {
            CacheManager.createRootDirectory();
        }
        catch (Exception e)
        {
            log.error("Cache root directory cannot be created.", e);
            return false;
        }

        return context.getFilesDir() != null;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        listener.onStorageCheckResult(result);
    }
}
