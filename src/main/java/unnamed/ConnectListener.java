/*
 * Callback that receives a Stomp.ConnectState value from whoever holds it.
 */
package unnamed;

import com.mivonia.velnonor.client.backend.stomp.Stomp;

public interface ConnectListener {
    void onConnectState(Stomp.ConnectState state);
}
