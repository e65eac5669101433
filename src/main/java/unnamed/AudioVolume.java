/*
 * Reads and sets music-stream volume through an AudioManager taken from the first usable Context
 * and cached statically. A failed lookup raises NullPointerException, which each public method
 * catches, logs as a warning and turns into -1 or false.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

public class AudioVolume {
    private static final AsyncLogger logger = LoggerConfig.getLogger(AudioVolume.class);
    private static AudioManager audioManager;

    public static int getVolume(Context context) {
        try {
            return getAudioManager(context).getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (NullPointerException e) {
            logger.warn(e);
            return -1;
        }
    }

    public static boolean setVolume(Context context, int value) {
        // Values outside the fixed range 0 to 15 are refused before any AudioManager lookup.
        if (context == null || value < 0 || value > 15)
            return false;

        try {
            // Flags 0 changes the volume without showing the system volume UI.
            getAudioManager(context).setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            return true;
        } catch (NullPointerException e) {
            logger.warn(e);
            return false;
        }
    }

    private static AudioManager getAudioManager(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null)
                throw new NullPointerException("AudioManager cannot be initialized.");
        }

        return audioManager;
    }
}
