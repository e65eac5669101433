/*
 * Runs device installation and registration with the backend on an AsyncTask background thread. If
 * a server move is pending in preferences, it first registers against the new server, installing
 * there when the server reports the device unknown. On success it makes that server current and
 * stops; a failed move is dropped. It then installs on the current server when no device id is
 * stored, registers, and reinstalls once if the server reports the device missing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationTask extends AsyncTask<Void, Void, Void> {

    private static final AsyncLogger log = LoggerConfig.getLogger(RegistrationTask.class);

    private final Context appContext;

    /**
     * The current requests are kept in fields so onCancelled can cancel them; reinstallNeeded is
     * set from the error handlers and read after executeWithRetry returns.
     */
    private InstallDeviceRequest installRequest;
    private RegisterDeviceTask registerRequest;
    private boolean reinstallNeeded;

    public RegistrationTask(Context applicationContext) {
        appContext = applicationContext.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName("RegistrationTask");
        log.debug("doInBackground-Begin");

        JSONObject deviceInfo = new DeviceInfoCollector(appContext).collect();
        // Stays null if no register attempt succeeds; null and false both count as failure below.
        Boolean isProcessed = null;

        String movedServerUrl = VelnonorApplication.preferences.getString("backendServerUrlMove", "");
        // An empty value, the default, means no move is pending.
        if (!movedServerUrl.isEmpty()) {
            reinstallNeeded = false;
            registerRequest = new RegisterDeviceTask(appContext, movedServerUrl, deviceInfo);
            registerRequest.disableRetry();
            // The handler expects the exception message to be a JSON object such as
            // {"message":"Device not found."}. Only that message flags a reinstall and cancels the
            // register request; other messages and non-JSON text are just logged.
            registerRequest.setErrorHandler(ex -> {
                String responseMessage = ex.getMessage();
                if (responseMessage != null) {
                    try {
                        JSONObject responseJson = new JSONObject(responseMessage);
                        try {
                            String message = responseJson.getString("message");
                            if (message.equals("Device not found.")) {
                                reinstallNeeded = true;
                                registerRequest.cancel();
                            }
                            else {
                                log.error("Unknown message: " + responseJson.toString());
                            }
                        }
                        catch(JSONException e) {
                            log.error("Unknown exception: " + responseJson.toString());
                        }
                    } catch (JSONException e) {
                        log.warn("Response message is not a valid json object: " + responseMessage);
                    }
                }
                else {
                    log.error(ex);
                }
            });
            isProcessed = registerRequest.executeWithRetry();
            // Reinstall on the moved server, then register once more; no error handler is set on
            // this second register request.
            if (reinstallNeeded) {
                installRequest = new InstallDeviceRequest(appContext, movedServerUrl, deviceInfo);
                installRequest.disableRetry();
                Boolean isInstalled = installRequest.executeWithRetry();
                if (isInstalled != null && isInstalled) {
                    log.info("Registering again…");
                    registerRequest = new RegisterDeviceTask(appContext, movedServerUrl, deviceInfo);
                    registerRequest.disableRetry();
                    isProcessed = registerRequest.executeWithRetry();
                }
            }
            // Success makes the moved URL the current server, both in preferences and in Backend,
            // and ends the task without registering against the old server.
            if (isProcessed != null && isProcessed) {
                VelnonorApplication.preferences.edit()
                        .remove("backendServerUrlMove")
                        .putString("backendServerUrl", movedServerUrl)
                        .commit();
                Backend.setServerUrl(movedServerUrl);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_MOVE"));
                return null;
            }
            // A failed move is discarded so it is not tried again, and registration continues with
            // the current server.
            VelnonorApplication.preferences.edit().remove("backendServerUrlMove").commit();
        }

        String serverUrl = Backend.getServerUrl();
        if (serverUrl == null) {
            return null;
        }

        String deviceId = VelnonorApplication.preferences.getString("deviceId", null);

        // A stored device id counts as installed; install runs only when no id is stored.
        Boolean isInstalled = true;
        if (deviceId == null) {
            log.info("Device id not found, installing to " + serverUrl + " …");
            installRequest = new InstallDeviceRequest(appContext, deviceInfo);
            installRequest.disableRetry();
            // disableRetry only lifts the wait for Backend.registered. A failing install is still
            // tried up to three times, 3 s apart, under RetryingBackendTask's defaults.
            isInstalled = installRequest.executeWithRetry();
        }

        // Checked after each network step, so a cancel stops the flow before the next request.
        if (isCancelled()) {
            Thread.currentThread().setName(oldName);
            return null;
        }

        if (isInstalled != null && isInstalled) {
            log.info("Registering client to " + serverUrl + " …");

            reinstallNeeded = false;
            try {
                registerRequest = new RegisterDeviceTask(appContext, deviceInfo);
                registerRequest.disableRetry();
                // Same handler as for the moved server: "Device not found." flags a reinstall and
                // cancels this request.
                registerRequest.setErrorHandler(ex -> {
                    String responseMessage = ex.getMessage();
                    if (responseMessage != null) {
                        try {
                            JSONObject responseJson = new JSONObject(responseMessage);
                            try {
                                String message = responseJson.getString("message");
                                if (message.equals("Device not found.")) {
                                    reinstallNeeded = true;
                                    registerRequest.cancel();
                                }
                                else {
                                    log.error("Unknown message: " + responseJson.toString());
                                }
                            } catch (JSONException e) {
                                log.error("Unknown exception: " + responseJson.toString());
                            }
                        } catch (JSONException e) {
                            log.warn("Response message is not a valid json object: " + responseMessage);
                        }
                    }
                    else {
                        log.error(ex);
                    }
                });
                isProcessed = registerRequest.executeWithRetry();

                if (isCancelled()) {
                    Thread.currentThread().setName(oldName);
                    return null;
                }

                // The flag is turned into ReinstallRequiredException so the catch below runs the
                // reinstall and the second register.
                if (reinstallNeeded) {
                    throw new ReinstallRequiredException("It seems device was removed from server, reinstalling…");
                }
            }
            catch(ReinstallRequiredException e) {
                log.info(e.getMessage());
                // Install and register are each tried once more here; if the reinstall fails,
                // isProcessed keeps the value from the first register request.
                installRequest = new InstallDeviceRequest(appContext, deviceInfo);
                installRequest.disableRetry();
                isInstalled = installRequest.executeWithRetry();
                if (isCancelled()) {
                    Thread.currentThread().setName(oldName);
                    return null;
                }
                if (isInstalled != null && isInstalled) {
                    log.info("Registering again…");
                    registerRequest = new RegisterDeviceTask(appContext, deviceInfo);
                    registerRequest.disableRetry();
                    isProcessed = registerRequest.executeWithRetry();
                }
            }
            catch(Exception e) {
                // Any other exception from the register step is only logged, and the result check
                // below then decides.
                log.warn(e);
            }

            if (isCancelled()) {
                Thread.currentThread().setName(oldName);
                return null;
            }

            // Success is announced with two local broadcasts, completed first and then finished.
            if (isProcessed != null && isProcessed) {
                log.info("Application successfully registered!");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
                localBroadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_COMPLETED"));
                localBroadcastManager.sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_FINISHED"));
                return null;
            }
            else {
                log.warn("Registration failed!");
            }
        }
        else {
            log.warn("Installation failed, device id couldn't be obtained.");
        }

        Thread.currentThread().setName(oldName);
        log.debug("doInBackground-End");
        return null;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Cancels whichever install and register requests were created last; either may be null if the
     * flow never reached it.
     */
    @Override
    protected void onCancelled() {
        log.debug("onCancelled-Begin");
        if (installRequest != null) {
            installRequest.cancel();
        }
        if (registerRequest != null) {
            registerRequest.cancel();
        }
        log.debug("onCancelled-End");
    }

    /**
     * Sends the result-taking variant to the same cleanup.
     */
    @Override
    protected void onCancelled(Void v) {
        onCancelled();
    }

    /**
     * Thrown inside doInBackground to jump from a finished register call to the reinstall path.
     */
    class ReinstallRequiredException extends Exception {
        ReinstallRequiredException(String errorMessage) {
            super(errorMessage);
        }
    }
}
