/*
 * Reads the current audio volume on a background thread and sends it through a SetVolumeTask run
 * with executeWithRetry. Cancelling this AsyncTask cancels that inner task, but only once it has
 * been created.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

public class VolumeTask extends AsyncTask<Void, Void, Void> {

    private static final AsyncLogger log = LoggerConfig.getLogger(VolumeTask.class);
    private final Context context;
    private SetVolumeTask volumeTask;

    public VolumeTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String originalName = Thread.currentThread().getName();
        // The pooled thread is renamed only for this run and given its old name back afterwards.
        Thread.currentThread().setName("VolumeTask");
        int level = AudioVolume.getVolume(context);
        // A level of -1 creates no SetVolumeTask, so a later cancel has nothing to stop.
        if(level != -1) {
                volumeTask = new SetVolumeTask(level);
                volumeTask.executeWithRetry();
        }
        Thread.currentThread().setName(originalName);
        return null;
    }

    @Override
    protected void onCancelled() {
        if (volumeTask!=null) {
            volumeTask.cancel();
        }
    }

    protected void onCancelled(Void result) {
        if (volumeTask!=null) {
            volumeTask.cancel();
        }
    }

}
