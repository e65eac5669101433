package unnamed;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogcatAppender extends AppenderSkeleton {

    protected Layout tagLayout;

    public LogcatAppender(Layout encoder, Layout layout) {
        this.tagLayout = layout;
        setLayout(encoder);
    }

    public LogcatAppender(Layout encoder) {
        this(encoder, new PatternLayout("%c"));
    }

    public LogcatAppender() {
        this(new PatternLayout("%m%n"));
    }

    @Override
    protected void append(LoggingEvent event) {

        // the numeric level selects the logcat priority; the tag is formatted by getTagLayout()
        switch (event.getLevel().toInt()) {
            case 5000:
                if (event.getThrowableInformation() != null)
                    Log.v(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.v(getTagLayout().format(event), getLayout().format(event));
                break;
            case 10000:
                if (event.getThrowableInformation() != null)
                    Log.d(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.d(getTagLayout().format(event), getLayout().format(event));
                break;
            case 20000:
                if (event.getThrowableInformation() != null)
                    Log.i(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.i(getTagLayout().format(event), getLayout().format(event));
                break;
            case 30000:
                if (event.getThrowableInformation() != null)
                    Log.w(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.w(getTagLayout().format(event), getLayout().format(event));
                break;
            case 40000:
                if (event.getThrowableInformation() != null)
                    Log.e(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.e(getTagLayout().format(event), getLayout().format(event));
                break;
            case 50000:
                if (event.getThrowableInformation() != null)
                    Log.wtf(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                else
                    Log.wtf(getTagLayout().format(event), getLayout().format(event));
                break;
            default:
                break;
        }
    }

    @Override
    public void close() {
    }

    public Layout getTagLayout() {
        return tagLayout;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
