/*
 * Posts a metrics JSON object to insertMetrics as a retrying backend task, passing the device id
 * as a query parameter. reportMetrics returns true only for HTTP 200 and false for any other
 * status.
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

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class ReportMetricsTask extends RetryingBackendTask<Boolean> {

   private JSONObject metricsJson;

    public ReportMetricsTask(JSONObject json) {
        this.metricsJson = json;
    }

    @Override
    protected Boolean execute() throws IOException {
        return reportMetrics();
    }

    protected Boolean reportMetrics() throws IOException {
        Response response = null;
        try {
            SharedPreferences prefs = VelnonorApplication.preferences;
            String id = prefs.getString("deviceId",null);
            // Without a stored device id nothing is sent and the result is null rather than a
            // Boolean value, so callers must allow for null.
            if (id==null) {
                return null;
            }

            call = Backend.createHttpClient().newCall(new Request.Builder()
                    .url(Backend.getDeviceManagerUrl() + "insertMetrics?deviceId=" + id)
                    .post(RequestBody.create(MediaType.parse("application/json"), metricsJson.toString()))
                    .build());
            response = call.execute();

            // Only an exact 200 counts; 201 or 204 return false.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                log.verbose("Statistics reported!");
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
