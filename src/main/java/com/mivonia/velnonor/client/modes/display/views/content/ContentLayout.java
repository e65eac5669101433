/*
 * Shows a layered set of media players (file video, UDP or RTSP streams, camera previews) over a
 * web view and tracks them in one map keyed by zIndex. Each show method validates its item,
 * removes a matching earlier player, builds a view, registers it under the item's zIndex and calls
 * bringAllToFront so stacking follows that map. pausePlayer, resumePlayer and removePlayer find
 * entries by the id string stored beside each view. If a previous player is still releasing, video
 * playback is deferred through a worker thread and then run on the main thread.
 */
package com.mivonia.velnonor.client.modes.display.views.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.digitalpixel.client.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.common.collect.TreeMultimap;
import com.mivonia.cache.CacheException;
import com.mivonia.cache.CachePriority;
import com.mivonia.velnonor.client.VelnonorApplication;
import com.mivonia.velnonor.client.backend.Backend;
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.CacheManager;
import unnamed.DownloadElement;
import unnamed.SystemUtils;
import unnamed.ContentDisplay;
import unnamed.TransformableView;
import unnamed.RtspVideoView;
import unnamed.SyncedVideoPlayer;
import unnamed.CameraSourcePlayer;
import unnamed.CachingDataSourceProvider;
import unnamed.DefaultDataSourceProvider;
import unnamed.UrlResolver;

/**
 * The main thread owns layoutElements and the child views; the worker thread here only waits and
 * posts back.
 */
public class ContentLayout extends RelativeLayout implements ContentDisplay{

    /**
     * Rotation is stored as a sine and cosine pair rather than an angle, about a pivot point;
     * RotationAnimation passes all four values to Matrix.setSinCos.
     */
    public static class Rotation {

        public float sin   = 0f;
        public float cos   = 0f;
        public float pivotX = 0f;
        public float pivotY = 0f;
    }

    /**
     * A default of -1 marks a field as unset: the show methods reject a width or height below 1,
     * and a volume outside 0..1 is never applied.
     */
    public static abstract class ContentItem {
    
        /**
         * Random per instance, so each item gets its own id; this id is the string stored in the
         * map and matched by pausePlayer, resumePlayer and removePlayer.
         */
        private String  id        = UUID.randomUUID().toString();
        /**
         * x and y become the left and top margins in layoutParamsFor and are compared with a
         * view's getX/getY to detect a player already at this position.
         */
        public int     x          = -1;
        public int     y          = -1;
        public int     width      = -1;
        public int     height     = -1;
        /**
         * Used as the map key, so it decides the order in which bringAllToFront visits entries;
         * the web view sits at 0.
         */
        public int     zIndex     = 0;
        /**
         * Applied only when within 0..1, so the default -1 leaves the player's own volume.
         */
        public float   volume     = -1.0f;
        /**
         * When set, the view gets a RotationAnimation, which reads this object each time it is
         * applied.
         */
        public Rotation rotation = null;
    
        public String getId() {
            return id;
        }
    }

    public static class VideoItem extends ContentItem {
        
        /**
         * Each entry goes through resolveCachedUrl, so a locally cached copy replaces the remote
         * address when one exists.
         */
        public List<String> uris      = null;
        /**
         * true selects Player.REPEAT_MODE_ALL, false REPEAT_MODE_OFF.
         */
        public boolean      loop      = false;
        /**
         * Handed to the DefaultDataSourceProvider constructor; the -1 default is passed on
         * unchanged.
         */
        public long         positionMs = -1;
        /**
         * Becomes playWhenReady = !paused, so a paused item is prepared but does not start.
         */
        public boolean      paused    = false;
    }

    public static class StreamItem extends ContentItem {
        
        public String url = "";
    }

    /**
     * Carries only placement; showHdmiPlayer uses it for a camera preview.
     */
    public static class ImageItem extends ContentItem {}
    
    /*
     * Data
     */
    // The value comparator never reports equality, so every pair is kept
    private final TreeMultimap<Integer, Pair<String, TransformableView>> layoutElements = TreeMultimap.create(
            (val1, val2) -> {
                // Keys (zIndex) sort ascending; since the value comparator always returns 1, a new
                // pair goes after existing pairs of the same key, so iteration runs by zIndex and
                // then insertion order. Removal is done only through iterators.
                if (val1 < val2) {
                    return -1;
                } else if (val1 > val2) {
                    return 1;
                } else {
                    return 0;
                }
            }, (val1, val2) -> 1);
    
    /**
     * Started in every constructor and quit on detach; its only job is the awaitPlayerIdle wait.
     */
    private HandlerThread handlerThread = new HandlerThread("PutVideoHandlerThread");
    /**
     * Queried once per instance; a video, stream or camera item wider or taller than this is given
     * the non-default view variant.
     */
    private final int maxTextureSize = SystemUtils.getEglMaxBufferSize();

    /*
    Handlers for the worker thread and the main thread
    * */
    private Handler workerHandler;
    private Handler mainHandler;
    
    /*
     * Constructors
     */
    public ContentLayout(Context context) {

        super(context);

        // The thread must be started before getLooper, which waits until the thread's looper
        // exists, so the worker handler below has a live queue.
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public ContentLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public ContentLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /*
     * Getters and Setters
     */
    public TreeMultimap<Integer, Pair<String, TransformableView>> getLayoutElements() {
        
        // Returns the live map itself, so callers see and can alter the same entries the layout
        // iterates.
        return layoutElements;
    }

    /*
     * Overrides
     */
    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        if (!isInEditMode()) {

            // Skipped in the layout editor; otherwise the R.id.webView child is registered at
            // zIndex 0 with a random id, which no caller knows, so id-based lookups never match
            // it.
            ContentView webView = findViewById(R.id.webView);
            webView.setContentLayoutCallback(this);

            // Add web view as default content (do not remove)
            layoutElements.put(0, new Pair<>(UUID.randomUUID().toString(), webView));
        }
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        
        super.onDetachedFromWindow();

        // Releases all players before the handlers are emptied, so no player stays bound after the
        // view leaves the window.
        clearContent();

        // Drops queued startPlayback and wait tasks so none of them adds a view after detach;
        // quitSafely then stops the thread once messages already due have run.
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);

        handlerThread.quitSafely();
    }

    @Override
    public void buildDrawingCache() {

        super.buildDrawingCache();

        // Only direct children are visited; their own children are left to each child's override.
        int count = getChildCount();
        for (int n = 0; n < count; n++) {
            
            getChildAt(n).buildDrawingCache();
        }
    }

    @Override
    public Bitmap getDrawingCache() {

        return super.getDrawingCache();
    }

    @Override
    public void destroyDrawingCache() {

        super.destroyDrawingCache();

        int count = getChildCount();
        for (int n = 0; n < count; n++) {

            getChildAt(n).destroyDrawingCache();
        }
    }

    @Override
    public void showVideoPlayer(final VideoItem videoItem){

        // A null uri list or a size below 1 in either dimension means nothing is shown and nothing
        // is removed.
        if(videoItem.uris == null || videoItem.width < 1 || videoItem.height < 1){

            return;
        }

        Uri[] uris = new Uri[videoItem.uris.size()];
        for(int n=0; n< videoItem.uris.size(); n++){
            
            // Each source is resolved first, so the comparison below and playback both use cached
            // file paths where they exist.
            uris[n] = Uri.parse(resolveCachedUrl(videoItem.uris.get(n)));
        }

        // Check if something is playing at this position
        for(Iterator<Map.Entry<Integer, Pair<String, TransformableView>>> iterator =
                layoutElements.entries().iterator(); iterator.hasNext();) {

            final Map.Entry<Integer, Pair<String, TransformableView>> item = iterator.next();
            
            TransformableView transformableView = item.getValue().second;
            // Only the first SyncedVideoPlayer in zIndex order is checked; the break below ends
            // the search whether or not it matched.
            if(!(transformableView instanceof SyncedVideoPlayer)){
                
                continue;
            }

            final SyncedVideoPlayer player = (SyncedVideoPlayer) transformableView;
            // Cloned before sorting so the player's own source array keeps its order.
            Uri[] playerUris = player.getSourceUris().clone();
            Arrays.sort(playerUris);
            // Sorted copies are compared so that the same sources given in a different order still
            // compare equal. The uris passed to playback keep their order.
            Uri[] sortedUris = uris.clone();
            Arrays.sort(sortedUris);
            
            // A match needs the same set of sources and the same x and y; that player is released,
            // its view removed and its entry dropped, so the new one replaces it.
            if(Arrays.equals(sortedUris, playerUris)
                    && player.getPlayerView().getX() == videoItem.x
                    && player.getPlayerView().getY() == videoItem.y){

                player.release();
                removeView(player.getPlayerView());
                iterator.remove();
            }
            
            break;
        }

        // positionMs is given at construction, before any view or source is set.
        DefaultDataSourceProvider dataSourceProvider = new DefaultDataSourceProvider(this.getContext(), videoItem.positionMs);

        PlayerView textureView;

        // Three cases: an item rotation uses createPlayerView(false, null) plus a
        // RotationAnimation; a nonzero "rotation" preference or a size above maxTextureSize uses
        // createPlayerView(false, null) alone; otherwise the default view. For example, a width
        // one above maxTextureSize with no rotation takes the second case.
        if(videoItem.rotation != null){
            
            textureView = dataSourceProvider.createPlayerView(false, null);
            textureView.setAnimation(new RotationAnimation(videoItem));
        }else if(VelnonorApplication.preferences.getInt("rotation",0) != 0
                || !(videoItem.height <= maxTextureSize && videoItem.width <= maxTextureSize)) {

            textureView = dataSourceProvider.createPlayerView(false, null);
        }else {
            textureView = dataSourceProvider.createDefaultPlayerView();
        }

        SimpleExoPlayer simpleExoPlayer = dataSourceProvider.getPlayer();

        // If a player release is still in progress, the wait moves to the worker thread. It runs
        // ahead of other queued work there and waits for the release to finish; the new player is
        // then bound on the main thread, which owns the players and the layout map.
        if(SyncedVideoPlayer.isReleasing()){

            // Posting at the front puts the wait ahead of anything else on the worker queue;
            // awaitPlayerIdle blocks only this worker thread, not the UI.
            workerHandler.postAtFrontOfQueue(() -> {

                awaitPlayerIdle();
                mainHandler.post(() -> startPlayback(simpleExoPlayer, dataSourceProvider, textureView, videoItem, uris));
            });

        }else {

            startPlayback(simpleExoPlayer, dataSourceProvider, textureView, videoItem, uris);
        }
    }

    @Override
    public void showStreamPlayer(final StreamItem streamItem){

        // Besides null and empty urls, a size below 1 in either dimension ends the call before any
        // earlier player is removed.
        if(streamItem.url == null || streamItem.url.isEmpty() || streamItem.width < 1 || streamItem.height < 1){

            return;
        }

        // Check if something is playing at this position
        for(Iterator<Map.Entry<Integer, Pair<String, TransformableView>>> iterator =
            layoutElements.entries().iterator(); iterator.hasNext();) {

            final Map.Entry<Integer, Pair<String, TransformableView>> item = iterator.next();

            TransformableView transformableView = item.getValue().second;

            // The first entry that is either a SyncedVideoPlayer or an RtspVideoView is examined,
            // and the loop always ends there.
            if(transformableView instanceof SyncedVideoPlayer){

                final SyncedVideoPlayer player = (SyncedVideoPlayer) transformableView;
                Uri[] uris = player.getSourceUris();
                // This sorts the array returned by getSourceUris without cloning it first.
                Arrays.sort(uris);
                
                // A SyncedVideoPlayer matches when any of its sources equals the stream url and
                // its view sits at the item's x and y.
                if(Arrays.asList(uris).contains(Uri.parse(streamItem.url))
                        && player.getPlayerView().getX() == streamItem.x 
                        && player.getPlayerView().getY() == streamItem.y){

                    player.release();
                    removeView(player.getPlayerView());
                    iterator.remove();
                }

                break;

            } else if(transformableView instanceof RtspVideoView){
                
                RtspVideoView videoView = (RtspVideoView) transformableView;

                if(!videoView.getUri().equals(Uri.parse(streamItem.url)) 
                        || !(videoView.getX() == streamItem.x
                        && videoView.getY() == streamItem.y)){
                    
                    // An RTSP view with a different url or position is left alone.
                    break;
                }
                
                removeView(videoView);
                iterator.remove();
                
                break;
            }
        }

        // Any earlier matching player has already been removed, so an url with neither prefix ends
        // with that player gone and nothing new shown.
        if(streamItem.url.startsWith("udp://")){

            CachingDataSourceProvider dataSourceProvider = new CachingDataSourceProvider(this.getContext());


            PlayerView textureView;

            // Same three-way view choice as in showVideoPlayer.
            if(streamItem.rotation != null){

                textureView = dataSourceProvider.createPlayerView(false, null);
                textureView.setAnimation(new RotationAnimation(streamItem));
            }else if(VelnonorApplication.preferences.getInt("rotation",0) != 0
                    || !(streamItem.height <= maxTextureSize && streamItem.width <= maxTextureSize)) {

                textureView = dataSourceProvider.createPlayerView(false, null);
            }else {
                textureView = dataSourceProvider.createDefaultPlayerView();
            }


            SimpleExoPlayer simpleExoPlayer = dataSourceProvider.getPlayer();

            if (streamItem.volume >= 0 && streamItem.volume <= 1) {

                simpleExoPlayer.setVolume(streamItem.volume);
            }

            dataSourceProvider.bindPlayer(simpleExoPlayer, textureView);
            dataSourceProvider.setSourceUri(Uri.parse(streamItem.url));
            dataSourceProvider.play();
            // Registered under its zIndex before the view is added, so bringAllToFront below
            // already includes it.
            layoutElements.put(streamItem.zIndex, new Pair<>(streamItem.getId(), dataSourceProvider));
            addView(textureView, layoutParamsFor(streamItem));

            bringAllToFront();

        }else if(streamItem.url.startsWith("rtsp://")){

            // The RTSP path applies neither rotation, nor the texture-size choice, nor volume.
            RtspVideoView rtspVideoView = new RtspVideoView(getContext());
            rtspVideoView.setVideoPath(streamItem.url);
            layoutElements.put(streamItem.zIndex, new Pair<>(streamItem.getId(), rtspVideoView));
            addView(rtspVideoView, layoutParamsFor(streamItem));
            bringAllToFront();
        }
    }

    @Override
    public void showHdmiPlayer(final ImageItem imageItem){

        // Camera items need only a positive width and height.
        if(imageItem.width < 1 || imageItem.height < 1){

            return;
        }

        // Every existing camera preview is released and removed first, so this method leaves
        // exactly one camera preview in place.
        removeImageViews();
        
        CameraSourcePlayer cameraSourcePlayer;

        // Same three-way choice as for video: rotation, rotation preference or oversized items get
        // false, and only the remaining case passes true.
        if(imageItem.rotation != null){

            cameraSourcePlayer = new CameraSourcePlayer(this.getContext(), false);
            cameraSourcePlayer.getPreviewView().setAnimation(new RotationAnimation(imageItem));

        }else if(VelnonorApplication.preferences.getInt("rotation",0) != 0
                || !(imageItem.height <= maxTextureSize && imageItem.width <= maxTextureSize)) {

            cameraSourcePlayer = new CameraSourcePlayer(this.getContext(), false);

        }else {
            cameraSourcePlayer = new CameraSourcePlayer(this.getContext(), true);
        }


        addView(cameraSourcePlayer.getPreviewView(), layoutParamsFor(imageItem));

        layoutElements.put(imageItem.zIndex, new Pair<>(imageItem.getId(), cameraSourcePlayer));

        bringAllToFront();
    }

    @Override
    public void pausePlayer(String id) {

        for(Map.Entry<Integer, Pair<String, TransformableView>> item
                : layoutElements.entries()){

            // Ids come from random UUIDs, so normally one entry matches; entries of other types
            // with that id are ignored.
            if(!item.getValue().first.equals(id)) continue;

            TransformableView transformableView = item.getValue().second;

            // Only SyncedVideoPlayer entries respond; streams over RTSP and camera previews are
            // not paused.
            if(transformableView instanceof SyncedVideoPlayer){

                SyncedVideoPlayer videoPlayer = (SyncedVideoPlayer) transformableView;
                videoPlayer.pause();
            }
        }
    }

    @Override
    public void resumePlayer(String id) {

        for(Map.Entry<Integer, Pair<String, TransformableView>> item
                : layoutElements.entries()){

            if(!item.getValue().first.equals(id)) continue;

            TransformableView transformableView = item.getValue().second;

            if(transformableView instanceof SyncedVideoPlayer){

                SyncedVideoPlayer videoPlayer = (SyncedVideoPlayer) transformableView;
                videoPlayer.play();
            }
        }
    }

    @Override
    public void removePlayer(String id) {

        for(Iterator<Map.Entry<Integer, Pair<String, TransformableView>>> iterator =
                layoutElements.entries().iterator(); iterator.hasNext();) {

            final Map.Entry<Integer, Pair<String, TransformableView>> item = iterator.next();

            // Stops at the first entry whose id matches; if that entry is of none of the three
            // handled types it stays in the map.
            if(!item.getValue().first.equals(id)) continue;

            TransformableView transformableView = item.getValue().second;

            if(transformableView instanceof SyncedVideoPlayer){

                SyncedVideoPlayer videoPlayer = (SyncedVideoPlayer) transformableView;
                videoPlayer.release();
                removeView(videoPlayer.getPlayerView());
                iterator.remove();

            }else if(transformableView instanceof CameraSourcePlayer){

                removeImageView((CameraSourcePlayer) transformableView);
                iterator.remove();

            }else if(transformableView instanceof RtspVideoView){

                removeView((RtspVideoView) transformableView);
                iterator.remove();
            }

            break;
        }
    }

    @Override
    public void clearContent() {

        for(Iterator<Map.Entry<Integer, Pair<String, TransformableView>>> iterator =
                layoutElements.entries().iterator(); iterator.hasNext();) {

            final Map.Entry<Integer, Pair<String, TransformableView>> item = iterator.next();

            // Entries of any type other than these three stay in the map.
            TransformableView transformableView = item.getValue().second;

            if(transformableView instanceof SyncedVideoPlayer){

                SyncedVideoPlayer videoPlayer = (SyncedVideoPlayer) transformableView;
                videoPlayer.release();
                removeView(videoPlayer.getPlayerView());
                iterator.remove();

            }else if(transformableView instanceof CameraSourcePlayer){

                removeImageView((CameraSourcePlayer) transformableView);
                iterator.remove();

            }else if(transformableView instanceof RtspVideoView){

                removeView((RtspVideoView) transformableView);
                iterator.remove();
            }
        }
    }

    @Override
    public int getPlayersCount() {
        
        // One entry is taken to be the web view; for example the web view plus two players gives 3
        // - 1 = 2, and an empty map gives 0.
        return layoutElements.size()> 1 ? layoutElements.size() - 1 : 0;
    }

    private void awaitPlayerIdle(){
        
        // Polls every 10 ms until no release is in progress; an interrupt is swallowed and polling
        // continues.
        while (SyncedVideoPlayer.isReleasing()){

            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {}
        }
    }
    
    private void startPlayback(SimpleExoPlayer simpleExoPlayer, DefaultDataSourceProvider dataSourceProvider,
                               PlayerView textureView, VideoItem videoItem, Uri[] uris){

        // Set before the player is bound and given its sources.
        simpleExoPlayer.setPlayWhenReady(!videoItem.paused);

        simpleExoPlayer.setRepeatMode(videoItem.loop ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);

        // The -1 default and any value above 1 are both skipped.
        if (videoItem.volume >= 0 && videoItem.volume <= 1) {

            simpleExoPlayer.setVolume(videoItem.volume);
        }

        dataSourceProvider.bindPlayer(simpleExoPlayer, textureView);
        dataSourceProvider.setSourceUris(uris);
        // The map entry is written at once on the calling thread, while the view may be added
        // later on the main thread.
        layoutElements.put(videoItem.zIndex, new Pair<>(videoItem.getId(), dataSourceProvider));

        // Perform view actions on the main thread
        if(Looper.getMainLooper() == Looper.myLooper()){

            addView(textureView, layoutParamsFor(videoItem));
            bringAllToFront();

        }else {

            mainHandler.post(() -> {

                addView(textureView, layoutParamsFor(videoItem));
                bringAllToFront();
            });
        }
    }

    /**
     * Used only by showHdmiPlayer; removes every CameraSourcePlayer, not just one at a matching
     * position.
     */
    private void removeImageViews(){

        for(Iterator<Map.Entry<Integer, Pair<String, TransformableView>>> iterator =
                layoutElements.entries().iterator(); iterator.hasNext();) {

            final Map.Entry<Integer, Pair<String, TransformableView>> item = iterator.next();

            TransformableView transformableView = item.getValue().second;
            if(!(transformableView instanceof CameraSourcePlayer)){

                continue;
            }

            removeImageView((CameraSourcePlayer) transformableView);
            iterator.remove();
        }
    }

    /**
     * Releases the camera player before its preview view leaves the layout.
     */
    private void removeImageView(CameraSourcePlayer cameraSourcePlayer){

        cameraSourcePlayer.release();
        removeView(cameraSourcePlayer.getPreviewView());
    }

    /**
     * Visits entries in ascending zIndex, so an entry with a higher zIndex is brought to front
     * after, and therefore ends up above, one with a lower zIndex.
     */
    public void bringAllToFront(){

        for(Map.Entry<Integer, Pair<String, TransformableView>> item
                : layoutElements.entries()){

            item.getValue().second.bringToFront();
        }
    }
    
    private LayoutParams layoutParamsFor(ContentItem item){

        // Size is taken as is; the margins place the view at x, y relative to this layout's
        // current size.
        LayoutParams layoutParams = new LayoutParams(item.width, item.height);

        // getWidth and getHeight are 0 before the first layout pass, so the overlap then equals x
        // + width and y + height.
        int rightOverlap = item.x + item.width - getWidth();
        int bottomOverlap = item.y + item.height - getHeight();

        if(rightOverlap != 0){

            layoutParams.leftMargin = item.x;
            // The margin is the negative overlap: with layout width 1920, x 1800 and width 300 the
            // overlap is 180 and rightMargin -180; with x 0 and width 1000 it is -920 and
            // rightMargin 920.
            layoutParams.rightMargin = rightOverlap * -1;

        }else {

            layoutParams.leftMargin = item.x;
        }

        if(bottomOverlap != 0){

            layoutParams.topMargin = item.y;
            // Same rule vertically: bottomMargin is minus the amount by which y + height passes
            // the layout height.
            layoutParams.bottomMargin = bottomOverlap * -1;

        }else {

            layoutParams.topMargin = item.y;
        }
        
        return layoutParams;
    }

    /**
     * A zero-length animation used only to hold a fixed rotation matrix on a view.
     */
    public class RotationAnimation extends Animation {

        private Matrix m;
        private ContentItem item;
        
        RotationAnimation(ContentItem item){
            
            this.item = item;
            // Zero duration with fillAfter means the end transformation is applied at once and
            // kept.
            setDuration(0);
            setFillAfter(true);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Read from the item each time, so later changes to its Rotation fields take effect on
            // the next application.
            Rotation rotation = item.rotation;
            m = new Matrix();
            // Rotates about (pivotX, pivotY) using the given sine and cosine directly.
            m.setSinCos(rotation.sin, rotation.cos, rotation.pivotX, rotation.pivotY);
            t.getMatrix().set(m);
        }
        
        /**
         * Returns the last matrix built, or null if applyTransformation has not run yet.
         */
        public Matrix getMatrix() {

            return m;
        }
    }

    /**
     * Returns the resolved url, or the local cache path when the file is already cached, and
     * queues a low-priority download when the backend is registered and a CacheManager exists.
     */
    private String resolveCachedUrl(String url) {

        Uri uri = UrlResolver.resolveUri(url);

        String result = uri.toString();

        try {

            DownloadElement fileStream = new DownloadElement(uri, CachePriority.LOW);

            // If the file is cached, its path is used; the download is still offered to the cache
            // manager below.
            if (fileStream.exists()) {

                result = fileStream.getCacheFilePath();
            }

            CacheManager cacheManager = CacheManager.peekInstance();

            // peekInstance may return null, in which case nothing is queued.
            if (Backend.registered && cacheManager != null) {

                cacheManager.enqueue(fileStream);
            }

        } catch (CacheException e) {}

        // A CacheException leaves result unchanged, so a failure before the cache check returns
        // the resolved remote url.
        return result;
    }
}
