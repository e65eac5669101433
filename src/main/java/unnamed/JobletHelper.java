package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.util.Preconditions;

import com.hp.jetadvantage.link.api.Result;
import com.hp.jetadvantage.link.api.job.JobInfo;

public class JobletHelper {

    /**
     * Checks that a context is given; the JetAdvantage Link is always reported as available.
     *
     * @param context Context.
     * @return always true.
     */
    @SuppressLint("RestrictedApi")
    public static boolean isAvailable(@NonNull Context context) {
        Preconditions.checkNotNull(context, "Context must be provided");

        return true;
    }

    /**
     * Receives broadcasts on <code>com.hp.jetadvantage.link.intent.action.joblet</code>.  Intent
     * extras carry a state (complete, fail, cancel, progress or credentials) and a resource id.
     *
     * Subclasses implement the callbacks.
     */
    abstract public static class JobletReceiver extends BroadcastReceiver {

        private final Handler handler;

        final class JobletRunnable implements Runnable {

            private final Intent intent;
            private final Context context;

            public JobletRunnable(Context context, Intent intent) {
                this.intent = intent;
                this.context = context;
            }

            @Override
            public void run() {
                handleIntent(context, intent);
            }
        }

        /**
         *
         * @param handler handler to dispatch callbacks on, or null to handle them on the receiving thread
         */
        public JobletReceiver(Handler handler) {
            this.handler = handler;
        }

        /**
         * Registers itself for receiving joblet events via Broadcasts.
         *
         * @param context The context for registering the Broadcast receiver.
         */
        @SuppressLint("RestrictedApi")
        public final void register(@NonNull Context context) {
            Preconditions.checkNotNull(context, "Context must be provided");

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.hp.jetadvantage.link.intent.action.joblet");
            filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY + 100);
            context.registerReceiver(this, filter);
        }

        /**
         * Unregisters as the broadcast receiver for joblet events and sends the register
         * broadcast with the client's package to the link services.
         *
         * @param context The context for unregistering the Broadcast receiver.
         */
        @SuppressLint("RestrictedApi")
        public final void unregister(@NonNull Context context) {
            Preconditions.checkNotNull(context, "Context must be provided");

            context.unregisterReceiver(this);

            Intent intent = new Intent("com.hp.jetadvantage.link.intent.action.joblet.REGISTER");
            intent.putExtra("clientsPackage", context.getPackageName());
            intent.setPackage("com.hp.jetadvantage.link.services");
            context.sendBroadcast(intent);
        }

        /**
         * Dispatches a joblet event from the Intent extras to the callbacks.
         */
        private void handleIntent(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String rid = extras.getString("rid");
            String state = extras.getString("state", "unknown");
            JobInfo jobInfo = extras.getParcelable("jobInfo");

            JobLogger.debug("Joblet", "JobService state: " + state);
            switch (state) {
                case "complete":
                    onComplete(rid, jobInfo);
                    break;
                case "fail":
                    onFail(rid, Result.a(extras, new Result()));
                    break;
                case "cancel":
                    onCancel(rid);
                    break;
                case "progress":
                    onProgress(rid, jobInfo);
                    Intent registerJobServiceIntent = new Intent("com.hp.jetadvantage.link.intent.action.joblet.REGISTER");
                    registerJobServiceIntent.putExtra("clientsPackage", context.getPackageName());
                    registerJobServiceIntent.putExtra("rid", rid);
                    registerJobServiceIntent.setPackage("com.hp.jetadvantage.link.services");
                    context.sendBroadcast(registerJobServiceIntent);
                    break;
                case "credentials":
                    Result result = new Result();
                    if (context instanceof Activity) {
                        final Intent requestIntent = extras.getParcelable("requestIntent");
                        if (null != requestIntent) {
                            final ScanIntent.ScanParams params = ScanIntent.fromIntent(requestIntent);
                            boolean showCredentialsUI = false;
                            if (null != params &&
                                    (null == params.getCredentials() ||
                                            params.getCredentials().getShowCredentialsUI())) {
                                showCredentialsUI = true;
                            }
                            if (showCredentialsUI) {
                                // Ask for credentials and resend the scan request with them
                                ScanDialog.newInstance(new ScanDialog.ScanDialogListener() {
                                    @Override
                                    public void onCredentials(String username, String password) {
                                        if ("com.hp.jetadvantage.link.intent.action.SCANTO".equals(requestIntent.getAction())) {
                                            ScanIntent.ScanParams scanParams = new ScanIntent.ScanParams(
                                                    params.getSource(),
                                                    params.getCredentials(),
                                                    params.getDestination(),
                                                    params.getFormat(),
                                                    params.getColorMode(),
                                                    params.getResolution(),
                                                    username,
                                                    password,
                                                    params.getDuplex());
                                            ScanIntent scanIntent = new ScanIntent();
                                            scanIntent.setParams(scanParams);
                                            scanIntent.setPackage("com.hp.jetadvantage.link.services");
                                            context.sendOrderedBroadcast(scanIntent, null);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        onFail(rid, Result.a(extras, new Result()));
                                    }
                                }).show(((Activity)context).getFragmentManager(), "UCD");
                            } else {
                                onFail(rid, Result.a(extras, result));
                            }
                        } else {
                            onFail(rid, Result.a(extras, result));
                        }
                    } else {
                        onFail(rid, Result.a(extras, result));
                    }
                    break;
                case "unknown":
                default:
                    JobLogger.warn("Joblet", "State unknown: " + state);
                    break;
            }
        }

        /**
         * Called when the job reports progress.
         */
        abstract public void onProgress(String rid, JobInfo jobInfo);

        /**
         * Called when the job has completed.
         */
        abstract public void onComplete(String rid, JobInfo jobInfo);

        /**
         * Called when the job has failed or a credentials request could not be answered.
         */
        abstract public void onFail(String rid, Result result);

        /**
         * Called when the job was cancelled.
         */
        abstract public void onCancel(String rid);

        /**
         * Aborts ordered broadcasts and handles the Intent, on the handler if one is set.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            if (null == handler) {
                handleIntent(context, intent);
            } else {
                handler.post(new JobletRunnable(context, intent));
            }
        }
    }
}
