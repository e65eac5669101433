package unnamed;

import com.mivonia.velnonor.client.modes.display.views.content.ContentLayout;

/**
 * What the page's player calls (JsBridge) reach: the layout that places the players over the page.
 */
public interface ContentDisplay {

    /** Places a video player (putVideoPlayer). */
    void showVideoPlayer(ContentLayout.VideoItem videoItem);

    /** Places a network stream player (putNetworkStreamPlayer). */
    void showStreamPlayer(ContentLayout.StreamItem streamItem);

    /** Places the HDMI-in player (putHdmiStreamPlayer). */
    void showHdmiPlayer(ContentLayout.ImageItem imageItem);

    /** Pauses the player with this id. */
    void pausePlayer(String id);

    /** Resumes the player with this id. */
    void resumePlayer(String id);

    /** Removes the player with this id. */
    void removePlayer(String id);

    /** Removes all players. */
    void clearContent();

    int getPlayersCount();
}
