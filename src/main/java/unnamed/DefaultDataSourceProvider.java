/*
 * Makes the synced video player read media through ExoPlayer's default data source factory, whose
 * network requests go through an HTTP factory with a user agent built from the package name. Both
 * factories report to the player's bandwidth meter.
 */
package unnamed;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class DefaultDataSourceProvider extends SyncedVideoPlayer {
    public DefaultDataSourceProvider(Context context, long startPosMs) {
        super(context, startPosMs);
    }

    @Override
    DataSource.Factory createDataSourceFactory() {
        return new DefaultDataSourceFactory(
                context,
                bandwidthMeter,
                new DefaultHttpDataSourceFactory(
                        Util.getUserAgent(context.getApplicationContext(), context.getPackageName()),
                        bandwidthMeter
                )
        );
    }
}
