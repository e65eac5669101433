/*
 * Posts a caller-supplied JSON object to a caller-supplied URL as a retrying backend task, after
 * adding the stored device id to it. execute delegates to postData, which returns false without a
 * request when no device id is stored. Otherwise it reports whether the status code avoided 404
 * and 500.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import android.content.SharedPreferences;

import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class PostDeviceDataTask extends RetryingBackendTask<Boolean> {

    private String url;
    private JSONObject requestBody;

    public PostDeviceDataTask(String url, JSONObject json) {
        this.url = url;
        this.requestBody = json;
    }

    @Override
    protected Boolean execute() throws  JSONException, java.io.IOException{
        return postData();
    }

    protected Boolean postData() throws JSONException, java.io.IOException {
        SharedPreferences prefs = VelnonorApplication.preferences;

        Response response = null;
        String id = prefs.getString("deviceId",null);
        if (id!=null) {
            // The id is written into the caller's own JSONObject, so that object is changed; a
            // repeated run overwrites the same key.
            requestBody.put("deviceId",id);

            try {
                call = Backend.createHttpClient().newCall(new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(MediaType.parse("application/json"), requestBody.toString()))
                        .build());
                response = call.execute();
                // 404 and 500 count as failure
                int code = response.code();
                // Every other code counts as success: 201 or 503 returns true, 404 or 500 returns
                // false.
                return code!=HttpURLConnection.HTTP_NOT_FOUND && code!=HttpURLConnection.HTTP_INTERNAL_ERROR;
            } finally {
                // An IllegalStateException from close is ignored, so it cannot replace the result
                // or an exception from the call.
                if (response!=null) try {
                    response.close();
                } catch (IllegalStateException e) {}
            }
        } else {
            return false;
        }
    }
}
