// Stand-in for PinLockView's listener (com.andrognito.pinlockview), which is not served: the three
// calls ApplicationLockService implements, written from that caller.
package com.andrognito.pinlockview;

public interface PinLockListener
{
    /** The PIN reached its full length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted. */
    void onPinChange(int pinLength, String intermediatePin);
}
