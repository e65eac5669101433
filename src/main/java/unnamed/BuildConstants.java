package unnamed;

import java.util.Date;

public final class BuildConstants
{
    public static final String[] SERVER_URLS = {"https://signage-server.example"};
    public static final boolean LOGGING_ENABLED = Boolean.parseBoolean("true");
    public static final boolean CRASHLYTICS_DISABLED = Boolean.parseBoolean("false");
    public static final Date BUILD_DATE = new Date(1573552531281L);
}
