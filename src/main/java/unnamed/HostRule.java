package unnamed;

import android.net.Uri;

import com.mivonia.cache.rule.Type;

import org.json.JSONObject;

public class HostRule extends UrlRule {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(HostRule.class);

    public HostRule(String pattern) {
        super(pattern);
    }

    public HostRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected Type getType() {
        return Type.HOST;
    }

    @Override
    public boolean matches(Uri uri) {
        // The whole host must match the pattern; a URI without a host (file:///, data:) matches
        // none. With accept false the result is inverted.
        return (uri.getHost() != null && pattern.matcher(uri.getHost()).matches()) == accept;
    }
}
