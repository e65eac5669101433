package unnamed;

/**
 * Told by DevicePingThread when the device goes online or offline.
 */
public interface DeviceStatusListener {
    void onDeviceOnline();

    void onDeviceOffline();
}
