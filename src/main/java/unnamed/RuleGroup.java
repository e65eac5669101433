/*
 * Combines RuleChains into one URI test, folding left to right from true as a chain does: each
 * chain joins with &= for AND and with |= otherwise. A group is parsed from a JSON string shaped
 * like [{"AND": [chain items]}, {"OR": [chain items]}] or put together from chains in code.
 */
package unnamed;

import android.net.Uri;
import android.support.v4.util.Pair;

import com.mivonia.cache.rule.Operator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleGroup {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(RuleGroup.class);

    private final List<Pair<RuleChain, Operator>> rules;

    public RuleGroup(String json) throws JSONException {
        this.rules = new ArrayList<>();
        parseJson(json);
    }

    public RuleGroup(RuleChain chain) {
        this();
        this.rules.add(new Pair<>(chain, Operator.AND));
    }

    public RuleGroup() {
        this.rules = new ArrayList<>();
    }

    /**
     * Inserts the chain at the front as AND. Because the fold starts at true, the running result
     * begins as this chain's result, which a later OR entry can still turn to true.
     */
    public RuleGroup prepend(RuleChain chain) {
        this.rules.add(0, new Pair<>(chain, Operator.AND));
        return this;
    }

    public List<Pair<RuleChain, Operator>> getRules() {
        return rules;
    }

    public boolean matches(Uri uri) {
        boolean result = true;
        for (Pair<RuleChain, Operator> rule : rules) {
            if (rule.second.equals(Operator.AND)) {
                result &= rule.first.matches(uri);
            } else {
                result |= rule.first.matches(uri);
            }
        }
        return result;
    }

    public RuleGroup parseJson(String json) throws JSONException {
        return parseJsonArray(new JSONArray(json));
    }

    /**
     * Appends the parsed chains to the existing ones. An unknown operator or a value that isn't an
     * array becomes a JSONException that names it.
     */
    public RuleGroup parseJsonArray(JSONArray array) throws JSONException {
        JSONObject obj;
        String key;
        int length = array.length();
        for (int i = 0; i < length; i++) {
            try {
                obj = (JSONObject) array.get(i);
            } catch (ClassCastException e) {
                throw new JSONException("Invalid rule, error casting UrlRule to a JSONObject: " + array.get(i).toString());
            }

            if (obj.length() != 1) {
                throw new JSONException("Invalid rule, only one key-value pair accepted for " + obj.toString());
            }
            // keys().next() always finds a key here, because the object was checked to hold
            // exactly one.
            key = obj.keys().next();
            try {
                rules.add(new Pair<>(new RuleChain((JSONArray) obj.get(key)), Operator.valueOf(key)));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Invalid url, unknown operator " + key);
            } catch (ClassCastException e) {
                throw new JSONException("Invalid rule, error casting UrlRule elements to a JSONArray: " + obj.get(key).toString());
            }
        }
        return this;
    }
}
