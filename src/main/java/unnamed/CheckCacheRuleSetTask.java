/*
 * Runs a CacheRuleSetUpdater for the given rule set hash on a background thread. The updater is
 * created inside doInBackground, so a cancel that arrives before then finds checkTask null and
 * only the framework's own cancellation runs.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

public class CheckCacheRuleSetTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private CacheRuleSetUpdater checkTask;
    private final String ruleSetHash;

    public CheckCacheRuleSetTask(Context ctx, String ruleSetHash) {
        this.context = ctx;
        this.ruleSetHash = ruleSetHash;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String originalName = Thread.currentThread().getName();
        Thread.currentThread().setName("CheckCacheRuleSetTask");
        checkTask = new CacheRuleSetUpdater(context,ruleSetHash);
        checkTask.executeWithRetry();
        Thread.currentThread().setName(originalName);
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Both cancellation callbacks call the superclass first and then cancel the updater if it
        // exists.
        if (checkTask!=null) {
            checkTask.cancel();
        }
    }

    protected void onCancelled(Void result) {
        super.onCancelled(result);
        if (checkTask!=null) {
            checkTask.cancel();
        }
    }

}
