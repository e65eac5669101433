/*
 * Callback that receives one message as a header map and a string body.
 */
package unnamed;

import java.util.Map;

public interface MessageHandler {
    void onMessage(Map<String, String> headers, String body);
}
