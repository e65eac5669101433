/*
 * Tests a URI against an ordered list of URL rules, each paired with an operator. The rule results
 * are folded left to right starting from true: AND combines with &= and any other operator with
 * |=. There is no precedence and no short-circuit, so every rule is evaluated. A chain is built
 * with addAnd/addOr or from a JSON array of items like {"AND": {"HOST": {"regex": true}}}.
 */
package unnamed;

import android.net.Uri;
import android.support.v4.util.Pair;

import com.mivonia.cache.rule.Operator;
import com.mivonia.cache.rule.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleChain {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(RuleChain.class);

    /**
     * Order matters: matches applies the operators in list order.
     */
    private final List<Pair<UrlRule, Operator>> elements;

    public RuleChain(JSONArray array) throws JSONException {
        elements = new ArrayList<>();
        parseJsonArray(array);
    }

    public RuleChain(UrlRule element) {
        this();
        this.elements.add(new Pair<>(element, Operator.AND));
    }

    public RuleChain() {
        elements = new ArrayList<>();
    }

    public RuleChain addAnd(UrlRule element) {
        elements.add(new Pair<>(element, Operator.AND));
        return this;
    }

    public RuleChain addOr(UrlRule element) {
        elements.add(new Pair<>(element, Operator.OR));
        return this;
    }

    public List<Pair<UrlRule, Operator>> getElements() {
        return elements;
    }

    /**
     * With [AND A, OR B, AND C] and A false, B true, C false: true&false=false, then |true=true,
     * then &false=false. An empty chain matches every URI, and an OR entry in first place leaves
     * the running true unchanged.
     */
    public boolean matches(Uri uri) {
        boolean result = true;
        for (Pair<UrlRule, Operator> element : elements) {
            if (element.second.equals(Operator.AND)) {
                result &= element.first.matches(uri);
            } else {
                result |= element.first.matches(uri);
            }
        }
        return result;
    }

    /**
     * Appends to the existing elements. Each item must be an object with exactly one operator key,
     * whose value is an object with exactly one rule-type key. A JSONException from the rule's own
     * parsing passes through unchanged.
     */
    public RuleChain parseJsonArray(JSONArray array) throws JSONException {
        JSONObject obj;
        String key;
        UrlRule e;
        int length = array.length();
        for (int i = 0; i < length; i++) {
            try {
                obj = (JSONObject) array.get(i);
            } catch (ClassCastException ex) {
                throw new JSONException("Invalid rule, error casting UrlRule element to a JSONObject: " + array.get(i).toString());
            }
            if (obj.length() != 1) {
                throw new JSONException("Invalid rule, only one key-value pair accepted for " + obj.toString());
            }
            // keys().next() always finds a key here, because the object was checked to hold
            // exactly one.
            key = obj.keys().next();
            try {
                // Checks the operator name first, so a bad operator is reported before the rule
                // body is parsed.
                Operator.valueOf(key);
            } catch (IllegalArgumentException ex) {
                throw new JSONException("Invalid url, unknown UrlRule element operator " + key);
            }

            try {
                obj = (JSONObject) obj.get(key);
            } catch (ClassCastException ex) {
                throw new JSONException("Invalid rule, error casting typed Rule to a JSONObject: " + array.get(i).toString());
            }

            if (obj.length() != 1) {
                throw new JSONException("Invalid rule, only one key-value pair accepted for " + obj.toString());
            }

            e = null;
            String k = obj.keys().next();
            try {
                // The rule-type key must name a Type constant. HOST, PATH and FILE each build
                // their UrlRule subclass from the inner {pattern: accept} object.
                switch (Type.valueOf(k)) {
                    case HOST:
                        e = new HostRule((JSONObject) obj.get(k));
                        break;
                    case PATH:
                        e = new PathRule((JSONObject) obj.get(k));
                        break;
                    case FILE:
                        e = new FileRule((JSONObject) obj.get(k));
                        break;
                }
            } catch (IllegalArgumentException ex) {
                throw new JSONException("Invalid url, unknown Rule type " + k);
            } catch (ClassCastException ex) {
                throw new JSONException("Invalid rule, error casting " + k + " Rule to a JSONObject: " + obj.get(k).toString());
            }

            try {
                elements.add(new Pair<>(e, Operator.valueOf(key)));
            } catch (IllegalArgumentException ex) {
                throw new JSONException("Invalid url, unknown Rule operator " + key);
            }
        }
        return this;
    }
}
