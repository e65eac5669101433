// Stand-in for IndicatorDots of PinLockView (com.andrognito.pinlockview), which is not served: the
// members the app calls (setIndicatorType), written from ApplicationLockService and
// pinlock_layout. A row of dots, one per PIN digit, filled as the PinLockView it is attached to
// takes digits.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout
{
    private int indicatorType;

    public IndicatorDots(Context context)
    {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setIndicatorType(int type)
    {
        indicatorType = type;
    }

    void setPinLength(int pinLength)
    {
        removeAllViews();
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinLength; i++)
        {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setStroke(2, Color.WHITE);
            dot.setBackground(circle);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
    }

    void updateDot(int filled)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            ((GradientDrawable) getChildAt(i).getBackground()).setColor(i < filled ? Color.WHITE : Color.TRANSPARENT);
        }
    }
}
