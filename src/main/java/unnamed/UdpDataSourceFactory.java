/*
 * Creates a new UdpDataSource on every createDataSource call. When the listener given at
 * construction is not null, it is attached to that source, so each source reports its transfers to
 * that one listener.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.UdpDataSource;

/**
 * Data sources for udp:// streams, reporting their transfers to the given listener.
 */
public class UdpDataSourceFactory implements DataSource.Factory {

    private final TransferListener listener;

    public UdpDataSourceFactory(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        UdpDataSource dataSource = new UdpDataSource();
        // A null listener is allowed and simply leaves the source without any listener.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }
}
