package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.mivonia.velnonor.client.VelnonorApplication;

import io.fabric.sdk.android.Fabric;

public class CrashReporter
{
    public static void initialize(Context c)
    {
        if (!Fabric.isInitialized())
        {
            Fabric.with(c, new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder()
                            .disabled(BuildConstants.CRASHLYTICS_DISABLED)
                            .build())
                    .build());
        }
    }

    public static void logException(Throwable throwable)
    {
        if (Fabric.isInitialized())
        {
            Crashlytics.logException(throwable);
        }
    }

    public static void setUserIdentifier()
    {
        setUserIdentifier(null);
    }

    public static void setUserIdentifier(@Nullable String deviceId)
    {
        if (deviceId == null)
        {
            deviceId = VelnonorApplication.preferences.getString("deviceId", null);
        }
        if (deviceId != null && Fabric.isInitialized())
        {
            Crashlytics.setUserIdentifier(deviceId);
        }
    }

    public static void setUserName()
    {
        setUserName(null);
    }

    public static void setUserName(@Nullable String name)
    {
        if (name == null)
        {
            name = VelnonorApplication.preferences.getString("deviceName", VelnonorApplication.preferences.getString("activationCode", null));
        }
        if (name != null && Fabric.isInitialized())
        {
            Crashlytics.setUserName(name);
        }
    }

    public static void setUserEmail(@NonNull String email)
    {
        if (Fabric.isInitialized())
        {
            Crashlytics.setUserEmail(email);
        }
    }

}
