// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): CopyletBroadcast, only the members the app calls (CopyletClient), written from
// those calls. It plays the copier's side too: each request set on a broadcast is recorded as sent.
package unnamed;

import android.content.Intent;

import com.hp.jetadvantage.link.api.copier.CopyAttributes;
import com.hp.jetadvantage.link.api.copier.CopyletAttributes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyletBroadcast extends Intent {

    /**
     * The copy requests sent, oldest first.
     */
    public static final List<BroadcastRequest> requests = new CopyOnWriteArrayList<>();

    public CopyletBroadcast() {
        super("com.hp.jetadvantage.link.intent.action.COPYLET");
    }

    public void setRequest(BroadcastRequest request) {
        requests.add(request);
    }

    public static class BroadcastRequest {

        public final CopyAttributes copy;
        public final CopyletAttributes copylet;
        public final String requestId;
        public final String packageName;
        public final String senderId;
        public final String jobName;
        public final String replyAction;
        public final int clientVersion;

        public BroadcastRequest(CopyAttributes copy, CopyletAttributes copylet, String requestId, String packageName,
                String senderId, String jobName, String replyAction, int clientVersion) {
            this.copy = copy;
            this.copylet = copylet;
            this.requestId = requestId;
            this.packageName = packageName;
            this.senderId = senderId;
            this.jobName = jobName;
            this.replyAction = replyAction;
            this.clientVersion = clientVersion;
        }
    }
}
