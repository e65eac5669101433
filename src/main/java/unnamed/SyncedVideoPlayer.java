package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.digitalpixel.client.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.mivonia.velnonor.client.modes.display.views.content.ContentLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ExoPlayer with its PlayerView, placed over the page by ContentLayout. The subclasses give the
 * data sources. A player given the page's start time (startPosMs, on the system clock that the
 * time sync keeps equal across devices) plays at the position that start time gives: the shared
 * sync thread checks every such player once a second and seeks it when it has drifted.
 */
public abstract class SyncedVideoPlayer implements TransformableView {

    private static final AsyncLogger log = LoggerConfig.getLogger(SyncedVideoPlayer.class);

    private static final long SYNC_INTERVAL_MS = 1000L;
    private static final long MAX_DRIFT_MS = 1000L;

    /**
     * Set by JsBridge when a video player is put, cleared when a player is ready, fails or is
     * released.
     */
    public static volatile boolean playerActive = false;

    private static final AtomicInteger releasing = new AtomicInteger();

    private static final Set<SyncedVideoPlayer> syncedPlayers = new CopyOnWriteArraySet<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Timer syncThread;

    protected final Context context;
    protected final DefaultBandwidthMeter bandwidthMeter;

    private final long startPosMs;
    private final SimpleExoPlayer player;
    private PlayerView playerView;
    private Uri[] sourceUris = new Uri[0];

    public SyncedVideoPlayer(Context context) {
        this(context, -1);
    }

    public SyncedVideoPlayer(Context context, long startPosMs) {
        this.context = context;
        this.startPosMs = startPosMs;
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        player = new SimpleExoPlayer.Builder(context).setBandwidthMeter(bandwidthMeter).build();
        // ContentLayout sets a player up on its worker thread while another player is released.
        player.setThrowsWhenUsingWrongThread(false);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    playerActive = false;
                    sync();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                playerActive = false;
                log.error("Playback error (" + error.getMessage() + ")", error);
            }
        });

        if (startPosMs >= 0) {
            syncedPlayers.add(this);
            startSyncThread();
        }
    }

    abstract DataSource.Factory createDataSourceFactory();

    public static boolean isReleasing() {
        return releasing.get() > 0;
    }

    private static synchronized void startSyncThread() {
        if (syncThread == null) {
            syncThread = new Timer(SystemUtils.getTag(SyncedVideoPlayer.class, "SyncThread"), true);
            syncThread.schedule(new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(() -> {
                        for (SyncedVideoPlayer syncedPlayer : syncedPlayers) {
                            syncedPlayer.sync();
                        }
                    });
                }
            }, SYNC_INTERVAL_MS, SYNC_INTERVAL_MS);
        }
    }

    /**
     * Stops keeping the players in sync (a new page is loaded).
     */
    public static synchronized void stopSyncThread() {
        syncedPlayers.clear();
        if (syncThread != null) {
            syncThread.cancel();
            syncThread = null;
        }
    }

    /**
     * Seeks to the item and position the page's start time gives, when the player is that far off.
     */
    private void sync() {
        if (startPosMs < 0 || !player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_READY) {
            return;
        }

        Timeline timeline = player.getCurrentTimeline();
        Timeline.Window window = new Timeline.Window();
        long totalMs = 0;
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            long durationMs = timeline.getWindow(i, window).getDurationMs();
            if (durationMs == C.TIME_UNSET) {
                return;
            }
            totalMs += durationMs;
        }

        long elapsedMs = System.currentTimeMillis() - startPosMs;
        if (totalMs <= 0 || elapsedMs < 0 || (elapsedMs >= totalMs && player.getRepeatMode() == Player.REPEAT_MODE_OFF)) {
            return;
        }

        long positionMs = elapsedMs % totalMs;
        int index = 0;
        while (positionMs >= timeline.getWindow(index, window).getDurationMs()) {
            positionMs -= window.getDurationMs();
            index++;
        }

        if (index != player.getCurrentWindowIndex() || Math.abs(player.getCurrentPosition() - positionMs) > MAX_DRIFT_MS) {
            player.seekTo(index, positionMs);
        }
    }

    /**
     * A PlayerView without controls: a SurfaceView one, or a TextureView one that can be rotated.
     */
    public PlayerView createPlayerView(boolean useSurfaceView, ViewGroup root) {
        playerView = useSurfaceView ? new PlayerView(context)
                : (PlayerView) LayoutInflater.from(context).inflate(R.layout.texture_player_view, root, false);
        playerView.setUseController(false);
        return playerView;
    }

    public PlayerView createDefaultPlayerView() {
        return createPlayerView(true, null);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public void bindPlayer(SimpleExoPlayer simpleExoPlayer, PlayerView view) {
        view.setPlayer(simpleExoPlayer);
    }

    public Uri[] getSourceUris() {
        return sourceUris;
    }

    public void setSourceUri(Uri uri) {
        setSourceUris(new Uri[]{uri});
    }

    public void setSourceUris(Uri[] uris) {
        sourceUris = uris;
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(createDataSourceFactory());
        List<MediaSource> sources = new ArrayList<>();
        for (Uri uri : uris) {
            sources.add(factory.createMediaSource(MediaItem.fromUri(uri)));
        }
        player.setMediaSources(sources);
        player.prepare();
    }

    public void play() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    /**
     * Detaches the player from its view and releases it on a thread of its own; isReleasing() is
     * true until all releases are done.
     */
    public void release() {
        syncedPlayers.remove(this);
        playerActive = false;
        releasing.incrementAndGet();
        playerView.setPlayer(null);
        new Thread(() -> {
            player.release();
            releasing.decrementAndGet();
        }, SystemUtils.getTag(SyncedVideoPlayer.class, "ReleaseThread")).start();
    }

    @Override
    public void bringToFront() {
        playerView.bringToFront();
    }

    @Override
    public Matrix getTransformationMatrix() {
        if (playerView != null && playerView.getAnimation() instanceof ContentLayout.RotationAnimation) {
            return ((ContentLayout.RotationAnimation) playerView.getAnimation()).getMatrix();
        }
        return null;
    }
}
