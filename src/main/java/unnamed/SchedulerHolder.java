package unnamed;

import android.content.Context;

import com.mivonia.utils.schedule.ScatteredScheduler;
import com.mivonia.velnonor.client.VelnonorApplication;

import java.lang.ref.WeakReference;

public final class SchedulerHolder
{
    private final WeakReference<Context> contextRef;
    /** guarded by this */
    private ScatteredScheduler scheduler;

    public SchedulerHolder(VelnonorApplication application)
    {
        this.contextRef = new WeakReference<>(application.getApplicationContext());
    }

    public synchronized ScatteredScheduler getScheduler()
    {
        return scheduler;
    }

    public synchronized void setScheduler(ScatteredScheduler scheduler)
    {
        this.scheduler = scheduler;
    }

}
