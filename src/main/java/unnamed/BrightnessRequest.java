/*
 * Sends one brightness level for this device to the backend as a JSON POST and reports whether the
 * server answered 200. It runs as a RetryingBackendTask: execute delegates to setBrightness, which
 * keeps the HTTP call in the inherited call field so cancel can abort it. The response is closed
 * in finally, and an IllegalStateException from close is ignored.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BrightnessRequest extends RetryingBackendTask<Boolean> {

    private static final AsyncLogger log = LoggerConfig.getLogger(BrightnessRequest.class);

    private final int level;

    public BrightnessRequest(int level) {
        this.level = level;
    }

    @Override
    protected Boolean execute() throws JSONException, IOException {
        return setBrightness();
    }

    protected Boolean setBrightness() throws JSONException, IOException {
        Response response = null;
        try {
            // A level of -1 ends the task with false, and no request is sent.
            if (level == -1) {
                return false;
            }

            String deviceId = VelnonorApplication.preferences.getString("deviceId", null);
            if (deviceId == null) {
                return false;
            }

            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            json.put("level", level);

            call = Backend.createHttpClient().newCall(new Request.Builder()
                    .url(Backend.getDeviceManagerUrl() + "deviceBrightness")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build());
            // Only exactly 200 counts as success, so a 204 or any other code gives false.
            return (response = call.execute()).code() == HttpURLConnection.HTTP_OK;
        }
        finally {
            if (response != null) {
                try {
                    response.close();
                }
                catch(IllegalStateException ignored) {}
            }
        }
    }

}
