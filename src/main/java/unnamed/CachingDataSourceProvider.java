/*
 * Makes the synced video player build its data sources with UdpDataSourceFactory, passing in the
 * player's bandwidth meter.
 */
package unnamed;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;

public class CachingDataSourceProvider extends SyncedVideoPlayer {
    public CachingDataSourceProvider(Context context) {
        super(context);
    }

    @Override
    DataSource.Factory createDataSourceFactory() {
        return new UdpDataSourceFactory(bandwidthMeter);
    }
}
