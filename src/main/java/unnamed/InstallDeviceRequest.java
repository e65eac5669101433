/*
 * Installs this device on the backend by posting the device type and the collected device info. On
 * a 200 reply it stores the activation code and device id the server returns. Those values are
 * committed before the local broadcasts go out, so listeners that read the preferences see the new
 * id. Any non-200 reply becomes an exception whose message is the response body, which the retry
 * loop in RetryingBackendTask logs and counts as a failed attempt.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class InstallDeviceRequest extends RetryingBackendTask<Boolean> {

    private static final AsyncLogger log = LoggerConfig.getLogger(InstallDeviceRequest.class);

    private final Context context;
    private String serverUrl;

    private JSONObject deviceInfo;

    public InstallDeviceRequest(Context context, JSONObject deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Targets the given server instead of the configured one; RegistrationTask uses this when
     * moving to a new server.
     */
    public InstallDeviceRequest(Context context, String serverUrl, JSONObject deviceInfo) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected Boolean execute() throws Exception {
        return install();
    }

    protected Boolean install() throws Exception {
        Response response = null;
        try {
            JSONObject json = new JSONObject();

            String deviceType = VelnonorApplication.preferences.getString("deviceType", "SCREEN");
            json.put("type", deviceType);
            // deviceInfo is sent as a JSON string inside the body, not as a nested object.
            json.put("deviceInfo", deviceInfo.toString());

            String apiUrl = serverUrl == null ? Backend.getDeviceManagerUrl() : Backend.buildDeviceManagerUrl(serverUrl);

            call = Backend.createHttpClient().newCall(new Request.Builder()
                    .url(apiUrl + "installDevice")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build());
            response = call.execute();

            int statusCode = response.code();

            log.debug("Install response code: " + statusCode);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String responseBody = response.body().string();
                log.debug("Error Register response body: " + responseBody);
                throw new Exception(responseBody);
            }

            String responseBody = response.body().string();
            json = new JSONObject(responseBody);
            log.debug("Success Install response body: " + responseBody);
            // getString throws JSONException if either field is missing, so a 200 reply without
            // them still fails the attempt and nothing is stored.
            String activationCode = json.getString("activationCode");
            String deviceId = json.getString("deviceId");

            CrashReporter.setUserIdentifier(deviceId);
            CrashReporter.setUserName(activationCode);

            // commit, unlike apply, finishes the write before the broadcasts below.
            VelnonorApplication.preferences.edit()
                    .putString("activationCode", activationCode)
                    .putString("deviceId", deviceId)
                    .commit();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.digitalpixel.client.backend.REGISTRATION_ID_OBTAINED").putExtra("deviceId", deviceId));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.digitalpixel.client.REFRESH_LABEL"));

            return true;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IllegalStateException e) {
                }
            }
        }
    }
}
