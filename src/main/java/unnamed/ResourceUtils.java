package unnamed;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {

    public static int getColor(Context c, @ColorRes int id)
    {
        return ContextCompat.getColor(c, id);
    }

    public static float getDimension(Context c, @DimenRes int id)
    {
        return c.getResources().getDimension(id);
    }

}
