/*
 * A TextClock drawn with the same border logic as BorderedTextView. TextBorderDrawer is
 * initialised when the class loads, each instance keeps a TextBorderState from its layout
 * attributes, and onDraw paints the border before the clock text.
 */
package com.mivonia.velnonor.client.modes.display.views.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextClock;

import unnamed.TextBorderDrawer;
import unnamed.TextBorderLayout;

public class SystemTimeView extends TextClock implements TextBorderLayout {

    private final TextBorderState border;

    static {
        TextBorderDrawer.initialize();
    }

    public SystemTimeView(Context context) {
        super(context);
        border = new TextBorderState(this, null);

        // In the layout editor the clock is forced visible and, on Android N and later where the
        // callback exists, told through onVisibilityAggregated that it counts as visible, so the
        // preview renders it.
        if (isInEditMode()) {
            setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                onVisibilityAggregated(true);
            }
        }
    }

    public SystemTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border = new TextBorderState(this, attrs);

        if (isInEditMode()) {
            setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                onVisibilityAggregated(true);
            }
        }
    }

    public SystemTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        border = new TextBorderState(this, attrs);

        if (isInEditMode()) {
            setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                onVisibilityAggregated(true);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border goes down first, under the time text that TextClock draws.
        drawBorder(border, canvas);
        super.onDraw(canvas);
    }

    @Override
    public float getBaselineY(TextBorderState border) {
        return TextBorderDrawer.getTextY(this, border);
    }

    @Override
    public float getTextX(TextBorderState border, String text) {
        return TextBorderDrawer.getTextX(this, border, text);
    }

    public void drawBorder(TextBorderState border, Canvas canvas) {
        TextBorderDrawer.drawText(this, border, canvas);
    }
}
