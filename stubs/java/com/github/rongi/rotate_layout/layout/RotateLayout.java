// Stand-in for RotateLayout (com.github.rongi.rotate_layout), which is not served: only the members
// the app calls (RotationStep: angle), written from those calls. It shows its one child turned by
// angle degrees counter-clockwise, with width and height swapped at 90 and 270.
package com.github.rongi.rotate_layout.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RotateLayout extends ViewGroup
{
    private int angle;

    public RotateLayout(Context context)
    {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public int getAngle()
    {
        return angle;
    }

    public void setAngle(int angle)
    {
        int normalized = ((angle % 360) + 360) % 360;
        if (this.angle != normalized)
        {
            this.angle = normalized;
            requestLayout();
            invalidate();
        }
    }

    private boolean swapped()
    {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (swapped())
        {
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredHeight(), widthMeasureSpec), resolveSize(child.getMeasuredWidth(), heightMeasureSpec));
        }
        else
        {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec), resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null)
        {
            return;
        }
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int left = (r - l - width) / 2;
        int top = (b - t - height) / 2;
        child.layout(left, top, left + width, top + height);
        child.setPivotX(width / 2f);
        child.setPivotY(height / 2f);
        child.setRotation(-angle);
    }
}
