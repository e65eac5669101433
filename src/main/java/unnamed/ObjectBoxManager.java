package unnamed;

import android.content.Context;

import io.objectbox.BoxStore;

public class ObjectBoxManager
{
    public static void initStore(Context c)
    {
        store = ModelFactory.buildModel().androidContext(c.getApplicationContext()).build();
    }

    public static BoxStore getStore()
    {
        return store;
    }

    private static BoxStore store;
}
