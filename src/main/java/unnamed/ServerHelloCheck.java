/*
 * Probes a named server with a GET to its helloServer endpoint and reports whether it answered
 * with the expected greeting. Implementing Callable lets it be submitted to an executor; call only
 * delegates to checkServer. A non-200 status, a missing body, malformed JSON, a different status
 * text and an I/O error each end at the final return false.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.mivonia.velnonor.client.backend.Backend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHelloCheck implements Callable<Boolean> {

    private static final AsyncLogger log = LoggerConfig.getLogger(ServerHelloCheck.class);
    private final String serverName;

    public ServerHelloCheck(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public Boolean call() {
        return checkServer();
    }

    public Boolean checkServer() {
        String originalName = Thread.currentThread().getName();
        // The thread is renamed for the check and gets its old name back in the finally block on
        // every exit path.
        Thread.currentThread().setName(SystemUtils.getTag(ServerHelloCheck.class));
        Request httpGet = new Request.Builder()
                .url(Backend.buildDeviceManagerUrl(serverName) + "helloServer")
                .get()
                .build();
        // try-with-resources closes the response, and the short-timeout client keeps an
        // unreachable server from blocking for long.
        try (Response response = HttpUtils.shortTimeoutClient().newCall(httpGet).execute()) {
            if (response.code()==HttpURLConnection.HTTP_OK) {
                ResponseBody responseBody = response.body();
                if (responseBody!=null) {
                    String responseString = responseBody.string();
                    try {
                        JSONObject serverHelloResponse = new JSONObject(responseString);
                        String status = serverHelloResponse.getString("status");
                        // The comparison is exact, so any difference in case, spacing or
                        // punctuation returns false.
                        if(status.equals("Hello device, I am an MSD Velnonor Server!")) {
                            // server has sent correct hello response
                            return true;
                        }
                    } catch (JSONException ex) {
                        // A reply without a status key also ends here, because getString throws
                        // JSONException for a missing key.
                        log.warn("Error parsing response: "+responseString);
                    }
                }
            }
        } catch (IOException ex) {
            // getMessage can be null, and then a fixed message is logged without a detail.
            String warning = ex.getMessage()!=null?"Error executing server call: "+ex.getMessage():"Error executing server call.";
            log.warn(warning);
        } finally {
            Thread.currentThread().setName(originalName);
        }
        return false;
    }
}
