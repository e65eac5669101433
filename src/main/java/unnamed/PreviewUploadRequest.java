/*
 * Uploads the given preview data for this device to the backend as a JSON POST and reports whether
 * the reply was exactly 200. With no stored device id it returns false without making a request.
 * The call is kept in the inherited field so cancel can abort it, and the response is closed in
 * finally.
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

public class PreviewUploadRequest extends RetryingBackendTask<Boolean> {

    private static final AsyncLogger log = LoggerConfig.getLogger(PreviewUploadRequest.class);

    private final String previewData;

    public PreviewUploadRequest(String previewData) {
        this.previewData = previewData;
    }

    /**
     * execute and uploadPreview are public here, so callers can run the upload directly without
     * the retry loop.
     */
    @Override
    public Boolean execute() throws JSONException, IOException {
        return uploadPreview();
    }

    public Boolean uploadPreview() throws JSONException, IOException {
        Response response = null;
        try {
            String deviceId = VelnonorApplication.preferences.getString("deviceId", null);
            if (deviceId == null) {
                return false;
            }

            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            // The preview string is sent exactly as given, in the previewData field.
            json.put("previewData", previewData);

            call = Backend.createHttpClient().newCall(new Request.Builder()
                    .url(Backend.getDeviceManagerUrl() + "uploadPreview")
                    .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                    .build());

            return (response = call.execute()).code() == HttpURLConnection.HTTP_OK;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}
