/*
 * Holds one content URI built from the content scheme and a provider authority, with no path.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

public class ScanUris {


    public static final Uri CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.hp.jetadvantage.link.authority.deviceletcp")
            .build();
}
