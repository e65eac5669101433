/*
 * Wraps a ContentDisplay in a Runnable whose run calls clearContent on it.
 */
package unnamed;

final class DelegateRunnable implements Runnable {

    private final ContentDisplay target;

    private DelegateRunnable(ContentDisplay contentDisplay) {
        this.target = contentDisplay;
    }

    static Runnable create(ContentDisplay contentDisplay) {
        return new DelegateRunnable(contentDisplay);
    }

    @Override
    public void run() {
        target.clearContent();
    }

}
