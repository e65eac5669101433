/*
 * A rule that tests only the file name, the last segment of a URI's path, against the pattern;
 * accept decides whether a match passes.
 */
package unnamed;

import android.net.Uri;

import com.mivonia.cache.rule.Type;

import java.io.File;

import org.json.JSONObject;

public class FileRule extends UrlRule {

    private static final AsyncLogger LOG = LoggerConfig.getLogger(FileRule.class);

    public FileRule(String pattern, boolean accept) {
        super(pattern, accept);
    }

    public FileRule(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected Type getType() {
        return Type.FILE;
    }

    @Override
    public boolean matches(Uri uri) {
        // A URI without a path (data:) names no file, so no pattern matches it.
        if (uri.getPath() == null) {
            return !accept;
        }
        // For /img/a/logo.png, getName yields logo.png, and the pattern must match that name in
        // full.
        File f = new File(uri.getPath());
        return pattern.matcher(f.getName()).matches() == accept;
    }
}
