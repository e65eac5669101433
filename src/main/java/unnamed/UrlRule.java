/*
 * Base for rules that test one part of a URI against a regular expression, with accept deciding
 * whether a match counts as passing. Subclasses supply their Type and the matching logic. The
 * pattern and accept flag come from a constructor or from a one-entry JSON object such as
 * {"regex": true}.
 */
package unnamed;

import android.net.Uri;

import com.mivonia.cache.rule.Type;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UrlRule {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(UrlRule.class);

    protected final Type type;
    protected Pattern pattern;
    protected boolean accept;

    public UrlRule(Pattern pattern, boolean accept) {
        // getType runs during superclass construction, before any subclass fields are set, so
        // overrides must not rely on them; the shown subclasses return constants.
        this.type = getType();
        this.pattern = pattern;
        this.accept = accept;
    }

    public UrlRule(JSONObject jsonObject) {
        type = getType();
        parseJson(jsonObject);
    }

    public UrlRule(String pattern) {
        this(pattern, true);
    }

    public UrlRule(String pattern, boolean accept) {
        this(Pattern.compile(pattern), accept);
    }

    public Pattern getPattern() {
        return pattern;
    }

    public boolean isAccept() {
        return accept;
    }

    protected abstract Type getType();

    public abstract boolean matches(Uri uri);

    protected UrlRule parseJson(JSONObject obj) {
        try {
            if (obj.length() != 1) {
                throw new JSONException("Invalid rule, only one key-value pair accepted for " + obj.toString());
            }
            String p = obj.keys().next();
            try {
                pattern = Pattern.compile(p);
                // The value must be a JSON boolean. A string such as "true" fails the cast and is
                // reported as a JSONException.
                accept = (boolean) obj.get(p);
            } catch (PatternSyntaxException e) {
                throw new JSONException("Invalid rule, pattern syntax error: " + p +
                        (e.getMessage() != null ? ",  " + e.getMessage() : ""));
            } catch (ClassCastException e) {
                throw new JSONException("Invalid rule, error casting accept: " + obj.toString());
            }
            return this;
        } catch (JSONException e) {
            // Lets the checked JSONException leave constructors that don't declare it, so
            // RuleChain's parser passes it on as a JSONException.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
