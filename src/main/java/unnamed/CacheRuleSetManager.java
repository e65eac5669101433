/*
 * Holds one process-wide rule set that decides which URIs get cached, loaded from a JSON file in
 * app storage. loadRuleSet builds a whole new set off the main thread and swaps it in under
 * ruleSetLock. shouldCache reads the set and appendHost edits it in place, both under that same
 * lock. appendHost needs a loaded set, so appendHostAsync reloads once and retries when the first
 * try fails.
 */
package unnamed;

import org.apache.commons.io.IOUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.mivonia.cache.rule.Operator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;

public final class CacheRuleSetManager {
    private static final AsyncLogger log = LoggerConfig.getLogger(CacheRuleSetManager.class);
    /**
     * Null until the first successful load; later loads replace it whole.
     */
    private static RuleGroup ruleSet;

    private static final Object ruleSetLock = new Object();

    /**
     * Returns false while no rule set has loaded, so nothing is cached before the first load.
     */
    public static synchronized boolean shouldCache(Uri uri) {
        if (ruleSet != null) {
            synchronized (ruleSetLock) {
                return ruleSet.matches(uri);
            }
        }

        return false;
    }

    public static void loadRuleSet(Context context) {
        // The file and JSON work below is refused on the main thread with an
        // IllegalStateException.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Must not be invoked from the main thread.");

        File ruleSetFile = new File(context.getFilesDir(), "cacheRuleSet.json");

        // On first run the bundled asset is copied into app storage. If that copy leaves no file,
        // the open below throws FileNotFoundException, which is logged and leaves the previous set
        // in place.
        if (!ruleSetFile.exists())
            FileUtils.copyAssetQuietly(context, "cacheRuleSet.json");

        try (FileInputStream inputStream = new FileInputStream(ruleSetFile)) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(inputStream, writer, "UTF-8");

            RuleGroup newRuleSet = new RuleGroup(writer.toString());
            // Every loaded set starts with a chain for the fixed host, ahead of the rules read
            // from the file.
            newRuleSet.prepend(new RuleChain(new HostRule("signage.example")));

            // The set is fully built before the swap, so readers see either the old set or the new
            // one, never a half-built one.
            synchronized (ruleSetLock) {
                ruleSet = newRuleSet;
            }
        } catch (IOException ex) {
            log.error(ex);
        } catch (JSONException ex) {
            log.error("Failed to parse cacheRuleSet.json", ex);
        }
    }


    public static void appendHost(@NonNull String pageUrl) throws IOException {
        // Precondition: a set must be loaded; this IOException is what makes appendHostAsync
        // reload and retry.
        if (ruleSet == null)
            throw new IOException("Caching RuleSet is uninitialized.");

        String host = "";

        try {
            host = Uri.parse(pageUrl).getHost();

            // A URL without a host, and the fixed host itself, leave the set unchanged.
            if (host == null)
                return;

            if (host.equals("signage.example"))
                return;

            synchronized (ruleSetLock) {
                // Looks for a chain holding an accept rule whose pattern text is exactly the fixed
                // host, and ORs the new host into the first such chain. When no chain matches, the
                // host gets its own chain at the front.
                for (Pair<RuleChain, Operator> rulePair : ruleSet.getRules()) {
                    for (Pair<UrlRule, Operator> ruleToAppendTo : rulePair.first.getElements()) {
                        if (ruleToAppendTo.first.getPattern().toString().equals("signage.example")
                                && ruleToAppendTo.first.isAccept()) {
                            rulePair.first.addOr(new HostRule(host));
                            return;
                        }
                    }
                }

                ruleSet.prepend(new RuleChain(new HostRule(host)));
            }
        } catch (RuntimeException ex) {
            CrashReporter.logException(ex);
            log.fatal(ex);
            // host is still "" in this message when parsing the URL itself threw.
            throw new IOException("Unable to append host to RuleSet: " + host);
        }
    }

    public static Thread loadRuleSetAsync(Context context) {
        Thread thread = new Thread(() -> loadRuleSet(context),
                SystemUtils.getTag(CacheRuleSetManager.class, "LoadAsyncThread"));
        thread.start();

        return thread;
    }

    public static Thread appendHostAsync(Context context, @NonNull String pageUrl) {
        Thread thread = new Thread(() -> {
            // A first failure, such as no set loaded yet, triggers one reload on this thread and
            // then one retry; a second failure is only logged.
            try {
                appendHost(pageUrl);
            } catch (IOException ex) {
                loadRuleSet(context);
                try {
                    appendHost(pageUrl);
                } catch (IOException ex2) {
                    log.error(ex2);
                }
            }
        }, SystemUtils.getTag(CacheRuleSetManager.class, "AppendAsyncThread"));
        thread.start();

        return thread;
    }
}
