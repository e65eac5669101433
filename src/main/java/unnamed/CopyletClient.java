package unnamed;

import com.google.gson.Gson;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Preconditions;

import com.hp.jetadvantage.link.api.Result;
import com.hp.jetadvantage.link.api.copier.CopyAttributes;
import com.hp.jetadvantage.link.api.copier.CopyletAttributes;

import java.util.UUID;

/**
 * Static entry points to a separate services package: copy requests go out as an ordered
 * broadcast, and capability and support queries go through a content provider call.
 */
public class CopyletClient {

    /**
     * Sent with every request, both in the broadcast and as the "clientVersion" bundle entry, so
     * changing it changes what the service is told.
     */
    private static final int CLIENT_VERSION = 3;

    /**
     * Sends a copy request.
     *
     * @param context the context from which to send the request
     * @param copy Attributes that describe the copy job; may be {@code null} only when the settings UI is shown
     * @param copylet Attributes that describe settings for the copylet; may be {@code null}
     * @return the Request ID of the copy request
     */
    @SuppressLint("RestrictedApi")
    public static String sendCopyRequest(@NonNull Context context, CopyAttributes copy, CopyletAttributes copylet) {

        SdkManager.getInstance().initialize(context);

        // A null CopyAttributes is accepted only when copylet is non-null and mShowSettingsUi is
        // set; otherwise checkNotNull throws before anything is sent.
        if (copylet == null || !copylet.mShowSettingsUi) {
            // Null copy attributes are not allowed without showing the UI
            Preconditions.checkNotNull(copy, "CopyAttributes must be provided");
        }

        // A fresh random ID on every call; this is the only handle the caller gets, because the
        // broadcast itself returns nothing here.
        final String requestId = UUID.randomUUID().toString();
        final String senderId = AppIdProvider.getAppId(context);

        final CopyletBroadcast.BroadcastRequest request = new CopyletBroadcast.BroadcastRequest(copy, copylet, requestId,
                context.getPackageName(), senderId, null, null, CLIENT_VERSION);

        final CopyletBroadcast broadcast = new CopyletBroadcast();
        broadcast.setRequest(request);
        // Restricting the broadcast to one package means no other app receives the request.
        broadcast.setPackage("com.hp.jetadvantage.link.services");
        context.sendOrderedBroadcast(broadcast, null);

        return requestId;
    }

    /**
     * Fetches the copier's capabilities.
     *
     * @param context the context from which to send the request
     * @param result The {@link Result} object to update
     * @return the capabilities of the service, or {@code null} on failure
     */
    public static synchronized @Nullable CopyCapabilities getCapabilities(@NonNull Context context,
            @Nullable Result result) {
        SdkManager.getInstance().initialize(context);

        // A local Result lets the code below fill one in unconditionally, but the caller then
        // cannot see the outcome.
        if (result == null) {
            result = new Result();
        }

        try {
            final ContentResolver resolver = context.getContentResolver();
            final Uri authority = CopyletProvider.getAuthority(resolver);

            final String command = "get_caps";
            final Bundle args = new Bundle();
            args.putInt("clientVersion", CLIENT_VERSION);
            final Bundle reply = resolver.call(authority, command, null, args);

            Result.a(reply, result);
            // The "result" string is parsed only when b() returns -1; any other value falls
            // through to return null.
            if (result.b() == -1) {
                return new Gson().fromJson(reply.getString("result"), CopyCapabilities.class);
            }
        }
        catch (SecurityException e) {
            Result.a(result, 0, Result.ErrorCode.SERVICE_ERROR, e.getMessage());
            // The error is recorded in result and then rethrown, unlike other exceptions, which
            // are logged and end in null.
            throw e; // re-throw
        }
        catch (Exception e) {
            Result.a(result, 0, Result.ErrorCode.UNKNOWN, e.getMessage());
            JobLogger.warn("Copylet", "Failed to deserialize", e);
        }

        return null;
    }

    /**
     * Checks whether the copier is supported.
     *
     * @param context the context from which to send the request
     * @return {@code true} if the service reports support
     */
    public static boolean isCopyletSupported(Context context) {
        SdkManager.getInstance().initialize(context);

        // Add the client version to the request
        final Bundle args = new Bundle();
        args.putInt("clientVersion", CLIENT_VERSION);
        try {

            final ContentResolver resolver = context.getContentResolver();
            final Uri authority = CopyletProvider.getAuthority(resolver);

            final String command = "is_supported";
            final Bundle reply = resolver.call(authority, command, null, args);
            // A null reply, a value other than -1, or a missing key all end in false.
            if (reply != null && Result.a(reply, new Result()).b() == -1) {
                final String key = "com.hp.jetadvantage.link.api.copier.extra.IS_SUPPORTED";
                return reply.containsKey(key) && reply.getBoolean(key);
            }
        }
        catch (SecurityException e) {
            throw e; // re-throw
        }
        catch (Exception e) {
            JobLogger.warn("Copylet", "Failed to get supported status", e);
        }

        return false;
    }

}
