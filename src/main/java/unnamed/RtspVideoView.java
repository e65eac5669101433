package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays an rtsp:// stream through Android's own MediaPlayer. Playback starts once the stream is
 * prepared; the player is released when the view leaves the layout.
 */
public class RtspVideoView extends VideoView implements TransformableView {

    private Uri uri;

    public RtspVideoView(Context context) {
        super(context);
    }

    @Override
    public void setVideoPath(String path) {
        uri = Uri.parse(path);
        super.setVideoPath(path);
        start();
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public Matrix getTransformationMatrix() {
        return null;
    }
}
