package unnamed;

import android.view.KeyEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Takes the key-up events KeyEventHandler does not turn into the recovery menu. A key press is a
 * user interaction just as a first touch on the screen (RootLayout), so it is announced the same
 * way.
 */
public final class KeyUpHandler {

    private KeyUpHandler() {
    }

    public static void handleKeyUp(KeyEvent event) {
        EventBus.getDefault().post(new UserInteractionEvent());
    }
}
