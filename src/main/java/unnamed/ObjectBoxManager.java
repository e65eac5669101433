package unnamed;

import android.content.Context;

import io.objectbox.BoxStore;

public class ObjectBoxManager
{
    public static void initStore(Context context)
    {
        try {
            store = ModelFactory.buildModel().androidContext(context.getApplicationContext()).build();
        } catch (LinkageError e) {
            // no ObjectBox native library for this machine: the app runs without the store
            LoggerConfig.getLogger(ObjectBoxManager.class).error("ObjectBox store not available", e);
        }
    }

    public static BoxStore getStore()
    {
        return store;
    }

    private static BoxStore store;
}
