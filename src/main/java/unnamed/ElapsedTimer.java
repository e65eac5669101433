package unnamed;

import java.util.Date;
import java.util.Timer;

public class ElapsedTimer
{
    private static Timer timer;
    /** updated by stopping timer */
    private static long totalElapsed;
    private static Date startTime;

    public static void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer.purge();

            accumulateElapsed();
            startTime = null;
            timer = null;
        }
    }

    /** update {@link #totalElapsed} */
    private static void accumulateElapsed()
    {
        if (startTime != null)
        {
            Date currentDate = new Date();
            Date elapsedDate = new Date(currentDate.getTime() - startTime.getTime());
            totalElapsed += elapsedDate.getTime();
        }
    }
}
