package unnamed;

import android.util.Log;

public class LogcatAppender extends LogAppenderBase {

    protected LogLayout layout;

    public LogcatAppender(LogLayout encoder, LogLayout layout) {
        this.layout = layout;
        setMessageLayout(encoder);
    }

    public LogcatAppender(LogLayout encoder) {
        this(encoder, new PatternLogLayout("%c"));
    }

    public LogcatAppender() {
        this(new PatternLogLayout("%m%n"));
    }

    @Override
    protected void append(LogEvent event) {

        // the numeric level selects the logcat priority; the tag is formatted by getLayout()
        switch (event.getLevel().toInt()) {
            case 5000:
                if (event.getThrowableInfo() != null)
                    Log.v(getLayout().format(event), getMessageLayout().format(event), event.getThrowableInfo().getThrowable());
                else
                    Log.v(getLayout().format(event), getMessageLayout().format(event));
                break;
            case 10000:
                if (event.getThrowableInfo() != null)
                    Log.d(getLayout().format(event), getMessageLayout().format(event), event.getThrowableInfo().getThrowable());
                else
                    Log.d(getLayout().format(event), getMessageLayout().format(event));
                break;
            case 20000:
                if (event.getThrowableInfo() != null)
                    Log.i(getLayout().format(event), getMessageLayout().format(event), event.getThrowableInfo().getThrowable());
                else
                    Log.i(getLayout().format(event), getMessageLayout().format(event));
                break;
            case 30000:
                if (event.getThrowableInfo() != null)
                    Log.w(getLayout().format(event), getMessageLayout().format(event), event.getThrowableInfo().getThrowable());
                else
                    Log.w(getLayout().format(event), getMessageLayout().format(event));
                break;
            case 40000:
                if (event.getThrowableInfo() != null)
                    Log.e(getLayout().format(event), getMessageLayout().format(event), event.getThrowableInfo().getThrowable());
                else
                    Log.e(getLayout().format(event), getMessageLayout().format(event));
                break;
            case 50000:
                if (event.getThrowableInfo() != null)
                    Log.wtf(getLayout().format(event), getMessageLayout().format(event), event.getThrowableInfo().getThrowable());
                else
                    Log.wtf(getLayout().format(event), getMessageLayout().format(event));
                break;
            default:
                break;
        }
    }

    @Override
    public void close() {
    }

    public LogLayout getLayout() {
        return layout;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
