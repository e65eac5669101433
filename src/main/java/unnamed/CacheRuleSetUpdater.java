/*
 * Keeps a local cache rule set file in step with the backend. It compares the MD5 of the
 * app-private copy against an expected hash and downloads a fresh copy only when they differ.
 * After a download, the rule set is reloaded and the configured backend server host is added to
 * it.
 */
package unnamed;

import android.content.Context;

import com.mivonia.utils.tools.enums.Hash;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;

import java.io.File;
import java.io.IOException;

public class CacheRuleSetUpdater extends RetryingBackendTask<Void> {

    private final Context context;
    private final String expectedHash;

    public CacheRuleSetUpdater(Context context, String expectedHash) {
        this.context = context;
        this.expectedHash = expectedHash;
    }

    @Override
    protected Void execute() {
        return refreshRuleSet();
    }

    protected Void refreshRuleSet() {
        File file = new File(context.getFilesDir(), "cacheRuleSet.json");

        StringBuilder sb = new StringBuilder();
        // A missing local file counts as an empty digest, so it is downloaded; an unreadable
        // one (null digest) skips the whole refresh.
        byte[] hashBytes = file.exists() ? Hash.MD5.digest(file) : new byte[0];
        if (hashBytes != null) {
            for (byte hashByte : hashBytes) {
                // Each digest byte becomes two lowercase hex digits, so 0x0a gives "0a", the usual
                // MD5 hex form.
                sb.append(String.format("%02x", hashByte & 0xff));
            }

            // Both sides are trimmed and lowercased, so an expected hash in upper case or with
            // surrounding spaces still matches.
            if (!expectedHash.trim().toLowerCase().equals(sb.toString().trim().toLowerCase())) {
                String remoteFileName = Backend.getStorageUrl() + File.separatorChar + "update" + File.separatorChar + "cacheRuleSet.json";
                try {
                    HttpUtils.download(remoteFileName, file, true);
                    log.info("Caching rule set refreshed.");
                    CacheRuleSetManager.loadRuleSet(context);

                    String serverUrl = VelnonorApplication.preferences.getString("backendServerUrl", null);
                    if (serverUrl != null) {
                        CacheRuleSetManager.appendHost(serverUrl);
                    }
                } catch (IOException e) {
                    // A failed download is only logged and the method still returns normally, so
                    // the retry loop does not try again.
                    log.warn(e);
                } catch (InterruptedException ignored) {}
            }
        }

        return null;
    }
}
