// Stand-in for PinLockView (com.andrognito.pinlockview), which is not served: the members the app
// calls (attachIndicatorDots, setPinLength, setPinLockListener, resetPinLockView), written from
// ApplicationLockService and pinlock_layout. A keypad of the digits 0-9 and a delete key: each key
// reports the PIN so far to the listener, and the PIN at its full length goes to onComplete.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Built here as a LinearLayout of Button rows, three keys each; the library's PinLockView is a
 * RecyclerView.
 */
public class PinLockView extends LinearLayout
{
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232b"};

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context)
    {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++)
        {
            if (i % 3 == 0)
            {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                addView(row);
            }
            final String key = KEYS[i];
            Button button = new Button(context);
            button.setText(key);
            button.setTag(key);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setEnabled(!key.isEmpty());
            button.setOnClickListener(v -> onKey(key));
            row.addView(button);
        }
    }

    private void onKey(String key)
    {
        if ("\u232b".equals(key))
        {
            if (pin.length() == 0)
            {
                return;
            }
            pin.deleteCharAt(pin.length() - 1);
        }
        else if (pin.length() < pinLength)
        {
            pin.append(key);
        }
        else
        {
            return;
        }
        if (indicatorDots != null)
        {
            indicatorDots.updateDot(pin.length());
        }
        if (listener != null)
        {
            if (pin.length() == 0)
            {
                listener.onEmpty();
            }
            else if (pin.length() == pinLength)
            {
                listener.onComplete(pin.toString());
            }
            else
            {
                listener.onPinChange(pin.length(), pin.toString());
            }
        }
    }

    public void attachIndicatorDots(IndicatorDots dots)
    {
        indicatorDots = dots;
        dots.setPinLength(pinLength);
        dots.updateDot(pin.length());
    }

    public void setPinLength(int pinLength)
    {
        this.pinLength = pinLength;
        if (indicatorDots != null)
        {
            indicatorDots.setPinLength(pinLength);
        }
        resetPinLockView();
    }

    public void setPinLockListener(PinLockListener listener)
    {
        this.listener = listener;
    }

    /** Clears the digits entered so far. */
    public void resetPinLockView()
    {
        pin.setLength(0);
        if (indicatorDots != null)
        {
            indicatorDots.updateDot(0);
        }
    }
}
