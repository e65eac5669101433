/*
 * Registers the device with the device-manager backend and applies the configuration the server
 * sends back. register posts the stored device id and the screen info to registerDevice, using the
 * default device-manager URL or one built from a given server name. On HTTP 200 it reads the reply
 * field by field and updates sensor settings, the system clock, stored preferences, license type,
 * settings lock and reboot schedule, broadcasting intents to other components. Any other status
 * throws an Exception that carries the response body.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.backend.LicenseType;
import com.mivonia.velnonor.client.device.DeviceLifeCycleReceiver;
import com.mivonia.velnonor.client.lock.ApplicationLockService;
import com.mivonia.velnonor.client.services.tracking.TrackerService;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class RegisterDeviceTask extends RetryingBackendTask<Boolean> {

    private static final AsyncLogger log = LoggerConfig.getLogger(RegisterDeviceTask.class);
    private final Context context;
    /**
     * Stays null when the two-argument constructor is used, which makes register fall back to
     * Backend.getDeviceManagerUrl().
     */
    private String serverName;
    private JSONObject screenInfo;


    @Override
    protected Boolean execute() throws Exception {
        return register();
    }

    public RegisterDeviceTask(Context context, JSONObject screenInfo) {
        this.context = context;
        this.screenInfo = screenInfo;
    }

    public RegisterDeviceTask(Context context, String serverName, JSONObject screenInfo) {
        this.context = context;
        this.serverName = serverName;
        this.screenInfo = screenInfo;
    }

    protected Boolean register() throws Exception {
        Response response = null;
        try {
            SharedPreferences preferences = VelnonorApplication.preferences;
            String id = preferences.getString("deviceId", null);
            // Without a stored device id no request is sent and the result is false.
            if (id==null) {
                return false;
            } else {
                String apiUrl;
                if (serverName==null) {
                    apiUrl = Backend.getDeviceManagerUrl();
                } else {
                    apiUrl = Backend.buildDeviceManagerUrl(serverName);
                }
                log.verbose("ScreenInfo Json: " + screenInfo.toString());
                JSONObject json = new JSONObject();
                json.put("deviceId", id);
                // screenInfo is serialized with toString, so deviceInfo arrives as a JSON string
                // inside the body, not as a nested object.
                json.put("deviceInfo", screenInfo.toString());
                log.debug("Call registerDevice with id: "+id);
                // The endpoint name is appended directly, so apiUrl must already end with a slash
                // for the path to be well formed.
                call = Backend.createHttpClient().newCall(new Request.Builder()
                        .url(apiUrl + "registerDevice")
                        .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                        .build());
                response = call.execute();
                int code = response.code();
                log.debug("Register response code: "+code);
                if (code==HttpURLConnection.HTTP_OK) {
                    // register successful
                    String responseBody = response.body().string();
                    // A reply body that is not a JSON object throws JSONException here, and
                    // register then throws instead of returning true.
                    JSONObject obj = new JSONObject(responseBody);
                    log.debug("Success Register response body: " + responseBody);

                    // process sensor config first
                    String sensorConfig = obj.optString("sensorConfig", "");
                    // optString maps both a missing and an empty sensorConfig to "", so both take
                    // the else branch that turns sensors off.
                    if(!sensorConfig.isEmpty()) {
                        // set sensorConfig and apply to sensor manager
                        if(!VelnonorApplication.preferences.getString("sensorsConfig", "").equals(sensorConfig))
                            VelnonorApplication.preferences.edit().putString("sensorsConfig", sensorConfig).apply();
                        // The preference is rewritten only when the text changed, but the config
                        // is applied again on every successful registration.
                        SensorConfigLoader.applySensorConfig(context, sensorConfig);
                    }
                    else {  // No sensors defined
                        // remove sensorConfig from preferences
                        VelnonorApplication.preferences.edit().remove("sensorsConfig").apply();
                        // With no sensor config, the stored config is removed and TrackerService
                        // is stopped.
                        context.stopService(new Intent(context, TrackerService.class));
                    }

                    // set device system time from the server when the device clock is before 2010
                    try {
                        // A missing timeStamp throws into the empty catch and skips the clock
                        // update.
                        long serverTime = obj.getLong("timeStamp");
                        Calendar cal = Calendar.getInstance();
                        // Only the year is changed, so the cutoff is the current moment moved into
                        // 2010; a clock showing 1 January 1970 is before it and is set to
                        // serverTime.
                        cal.set(Calendar.YEAR, 2010);
                        if((new Date(System.currentTimeMillis())).before(cal.getTime()))
                            SystemUtils.setSystemDate(serverTime);
                    } catch (Exception ex) {}

                    String deviceName = null;
                    // Each optional field is read in its own try, so a missing key leaves only
                    // that value null and the others are still read.
                    try {
                        deviceName = obj.getString("deviceName");
                    } catch (Exception ex) {}
                    String dataRowId = null;
                    try {
                        dataRowId = obj.getString("dataRowId");
                    } catch (Exception ex) {}
                    String deviceDataSource = null;
                    try {
                        deviceDataSource = obj.getString("deviceDataSource");
                    } catch (Exception ex) {}
                    String cmd=null;
                    try {
                        cmd = obj.getString("content");
                    } catch (Exception ex) {}
                    String pin=null;
                    try {
                        pin = obj.getString("pinLockPin");
                    } catch (Exception ex) {}
                    try {
                        // The cache check broadcast is sent only when cacheRuleSetHash is present.
                        String hash = obj.getString("cacheRuleSetHash");
                        Intent intent = new Intent("com.digitalpixel.client.CHECK_CACHE_RULE_SET");
                        intent.putExtra("hash",hash);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (Exception ex) {}
                    // set license type
                    try {
                        // A missing key or an unknown enum name throws, is caught, and leaves the
                        // license type unchanged.
                        LicenseType licenseType =  LicenseType.valueOf(obj.getString("licenseType"));
                        LicenseType.setLicenseType(licenseType);
                    } catch (Exception ex) {}
                    // All preference changes below go into this one editor and are written
                    // together by the apply after the reboot step.
                    SharedPreferences.Editor editor = preferences.edit();

                    try {
                        // The old update files are deleted only when updateVersionUpperLimit is
                        // present; deleting a file that does not exist just returns false.
                        String versionUpperLimit = obj.getString("updateVersionUpperLimit");
                        editor.putString("updateVersionUpperLimit", versionUpperLimit);

                        // delete complete or partial (old) upgrades
                        new File(context.getFilesDir(), "update.apk").delete();
                        new File(context.getFilesDir(), "update.apk.part").delete();
                    } catch (Exception ex) {}

                    // The content field is turned into the backend URL stored under url by
                    // Backend.buildApiUrl.
                    if(cmd!=null)
                        // set new backend url
                        editor.putString("url", Backend.buildApiUrl(cmd));

                    // A returned device name means the activation code is no longer kept.
                    if (deviceName!=null) {
                        editor.putString("deviceName",deviceName);
                        // remove activation code
                        editor.remove("activationCode");
                    }
                    if (dataRowId!=null)
                        editor.putString("dataRowId",dataRowId);
                    // Unlike dataRowId, which keeps its old value when absent, a missing
                    // deviceDataSource removes the stored value.
                    if (deviceDataSource!=null)
                        editor.putString("deviceDataSource",deviceDataSource);
                    else
                        editor.remove("deviceDataSource");
                    if(pin!=null) {
                        // An invalid PIN is only logged: nothing is stored and the settings lock
                        // is left as it was.
                        if(ApplicationLockService.PinLockService.isValidPin(pin)) {
                            // enable settings lock
                            editor.putBoolean("settingsLock", true);
                            // store PIN
                            editor.putString("settingsLockPin",pin);
                            // remove the application lock from the settings app
                            Intent intent = new Intent(context, ApplicationLockService.class);
                            intent.setAction("com.digitalpixel.client.lock.ApplicationLockService.REMOVE_APPLICATION_LOCK")
                                    .putStringArrayListExtra("packageName", new ArrayList<>(Collections.singletonList("com.android.settings")))
                                    .putExtra("unlockPin", pin);
                            // From Android O a service started from the background must use
                            // startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                context.startForegroundService(intent);
                            else
                                context.startService(intent);
                        } else
                            log.warn("Invalid settings lock PIN");
                    }

                    // set the automated reboot schedule if it exists, otherwise clear it
                    Intent intent = new Intent(context, DeviceLifeCycleReceiver.class);
                    // getString throws JSONException before putExtra when rebootTime is absent, so
                    // the same intent is reused with the clear action and no extra.
                    try {
                        intent.setAction("com.digitalpixel.client.device.CHECK_REBOOT_SCHEDULE");
                        intent.putExtra("rebootTime", obj.getString("rebootTime"));
                        context.sendBroadcast(intent);
                    } catch (JSONException ex) {
                        // remove reboot schedule
                        intent.setAction("com.digitalpixel.client.device.CLEAR_REBOOT_SCHEDULE");
                        context.sendBroadcast(intent);
                    }

                    // apply updates the in-memory preferences at once, so the label refresh sent
                    // next already sees the new deviceName.
                    editor.apply();

                    // update label
                    if(deviceName != null)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.digitalpixel.client.REFRESH_LABEL"));

                    // Registration counts as done even when optional steps above failed and were
                    // ignored.
                    return true;
                }else if (code==HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // The 500 branch and the other-status branch behave the same way: each logs
                    // the body and throws an Exception whose message is that body.
                    String responseBody = response.body().string();
                    log.debug("Error Register response body: " + responseBody);

                    throw new Exception(responseBody);
                }
                else {
                    // other errors
                    String responseBody = response.body().string();
                    log.debug("Error Register response body: " + responseBody);

                    throw new Exception(responseBody);
                }
            }
        } finally {
            // An IllegalStateException from close is ignored, so it cannot replace the result or
            // an exception thrown above.
            if (response!=null) try {
                response.close();
            } catch (IllegalStateException e) {}
        }
    }
}
