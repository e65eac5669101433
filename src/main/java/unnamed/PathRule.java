package unnamed;

import android.net.Uri;

import com.mivonia.cache.rule.Type;

import org.json.JSONObject;

public class PathRule extends UrlRule {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(PathRule.class);

    public PathRule(String pattern) {
        super(pattern);
    }

    public PathRule(String pattern, boolean accept) {
        super(pattern, accept);
    }

    public PathRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected Type getType() {
        return Type.PATH;
    }

    @Override
    public boolean matches(Uri uri) {
        // The whole decoded path must match, not just a part; a URI without a path (data:)
        // matches none. With accept false the result is inverted.
        return (uri.getPath() != null && pattern.matcher(uri.getPath()).matches()) == accept;
    }
}
