// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): CopyletProvider, only the members the app calls (CopyletClient), written from
// those calls. It plays the copier: as the content provider at its authority it answers
// "is_supported" (yes) and "get_caps" (plausible capabilities). Where no provider is declared at
// that authority (a test sets one up), the copier is not supported.
package unnamed;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.hp.jetadvantage.link.api.copier.CopyAttributes;

import java.util.Arrays;

public class CopyletProvider extends ContentProvider {

    public static final String AUTHORITY = "com.hp.jetadvantage.link.authority.copyletcp";

    public static Uri getAuthority(ContentResolver resolver) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        reply.putInt("code", -1);
        if ("is_supported".equals(method)) {
            reply.putBoolean("com.hp.jetadvantage.link.api.copier.extra.IS_SUPPORTED", true);
        } else if ("get_caps".equals(method)) {
            CopyCapabilitiesData data = new CopyCapabilitiesData();
            data.colorModes = Arrays.asList(CopyAttributes.ColorMode.COLOR, CopyAttributes.ColorMode.MONO);
            data.duplexes = Arrays.asList(CopyAttributes.Duplex.NONE, CopyAttributes.Duplex.LONG_EDGE);
            data.scanSizes = Arrays.asList(CopyAttributes.ScanSize.A4, CopyAttributes.ScanSize.LETTER);
            CopyCapabilities caps = new CopyCapabilities();
            caps.capabilities = data;
            reply.putString("result", new Gson().toJson(caps));
        } else {
            reply.putInt("code", 0);
            reply.putString("errorCode", "UNKNOWN");
        }
        return reply;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
