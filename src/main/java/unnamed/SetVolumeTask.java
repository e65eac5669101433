/*
 * Sends a volume level for this device to the deviceVolume endpoint as a retrying backend task.
 * sendVolume returns false without any request when the level is -1 or no device id is stored.
 * Otherwise it returns true for HTTP 200 and false for any other status.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import android.content.SharedPreferences;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class SetVolumeTask extends RetryingBackendTask<Boolean> {

    private static final AsyncLogger log = LoggerConfig.getLogger(SetVolumeTask.class);
    private final int volumeLevel;


    @Override
    protected Boolean execute() throws JSONException, IOException {
        return sendVolume();
    }

    public SetVolumeTask(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    protected Boolean sendVolume() throws JSONException, IOException {
        Response response = null;
        try {
            // VolumeTask already skips -1, but this check also covers a SetVolumeTask built
            // directly with that level.
            if(volumeLevel==-1){
                return false;
            }
            SharedPreferences prefs = VelnonorApplication.preferences;
            String id = prefs.getString("deviceId",null);
            if (id==null) {
                return false;
            }

            // POST volume to server
            JSONObject volumeJson = new JSONObject();
            volumeJson.put("deviceId", id);
            volumeJson.put("level", volumeLevel);

            call = Backend.createHttpClient().newCall(new Request.Builder()
                    .url(Backend.getDeviceManagerUrl() + "deviceVolume")
                    .post(RequestBody.create(MediaType.parse("application/json"), volumeJson.toString()))
                    .build());
            response = call.execute();

            // Only an exact 200 counts as success.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                return true;
            }
            return false;
        } finally {
            // An IllegalStateException from close is ignored, so it cannot replace the result or
            // an exception from the call.
            if (response!=null) try {
                response.close();
            } catch (IllegalStateException e) {}
        }
    }
}
