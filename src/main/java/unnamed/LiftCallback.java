package unnamed;

/**
 * Told by LiftDetector when the device is lifted and when it has been put down again.
 */
public interface LiftCallback {
    void onLifted();

    void onLowered();
}
