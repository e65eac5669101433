/*
 * Reads the current screen brightness on a background thread and, when a level is available, sends
 * it through a BrightnessRequest. Cancelling the task cancels that request, but only once
 * doInBackground has created it.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

public class BrightnessTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private BrightnessRequest brightnessRequest;
    private static final AsyncLogger log = LoggerConfig.getLogger(BrightnessTask.class);

    public BrightnessTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String originalName = Thread.currentThread().getName();
        // The pooled AsyncTask thread is renamed only for this run and given its old name back
        // afterwards.
        Thread.currentThread().setName("BrightnessTask");
        int level = ScreenUtil.getBrightness(context);
        // A level of -1 creates no request, so a later cancel finds the field null and does
        // nothing.
        if(level != -1) {
            brightnessRequest = new BrightnessRequest(level);
            brightnessRequest.executeWithRetry();
        }
        Thread.currentThread().setName(originalName);
        return null;
    }

    @Override
    protected void onCancelled() {
        if(brightnessRequest != null) {
            brightnessRequest.cancel();
        }
    }

    protected void onCancelled(Void result) {
        if(brightnessRequest != null) {
            brightnessRequest.cancel();
        }
    }

}
