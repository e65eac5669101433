package unnamed;

import android.os.AsyncTask;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

public abstract class CallbackTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    public interface StartCallback
    {
        void onStart();
    }

    public interface SuccessCallback
    {
        <T extends Object> void onSuccess(T data);
    }

    public interface ErrorCallback
    {
        <T extends Object> void onError(@Nullable T data);
    }

    protected StartCallback startListener;

    protected SuccessCallback successListener;

    protected ErrorCallback errorListener;

    public CallbackTask setSuccessListener(SuccessCallback successListener)
    {
        this.successListener = successListener;
        return this;
    }

    @Override
    @CallSuper
    protected void onPreExecute()
    {
        if (startListener != null)
        {
            startListener.onStart();
        }
    }

    @Override
    @CallSuper
    protected void onPostExecute(Result result)
    {
        if (successListener != null)
        {
            successListener.onSuccess(result);
        }
    }

    @Override
    @CallSuper
    protected void onCancelled(Result result)
    {
        if (errorListener != null)
        {
            errorListener.onError(result);
        }
    }

    @Override
    @CallSuper
    protected void onCancelled()
    {
        if (errorListener != null)
        {
            //noinspection unchecked
            errorListener.onError(null);
        }
    }

}
