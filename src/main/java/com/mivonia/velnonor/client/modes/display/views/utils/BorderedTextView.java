/*
 * A TextView that draws a border around its text through the shared TextBorderDrawer, with
 * per-view settings kept in a TextBorderState built from the layout attributes. onDraw paints the
 * border before the normal text so the text sits on top, and getBaselineY and getTextX, required
 * by TextBorderLayout, delegate their positions to TextBorderDrawer.
 */
package com.mivonia.velnonor.client.modes.display.views.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.digitalpixel.client.R;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;
import unnamed.TextBorderDrawer;
import unnamed.TextBorderLayout;

public class BorderedTextView extends AppCompatTextView implements TextBorderLayout {

    public static final AsyncLogger log;
    private final TextBorderState border;

    static {
        // Runs once when the class loads, before any instance uses the drawer.
        TextBorderDrawer.initialize();
        log = LoggerConfig.getLogger(BorderedTextView.class);
    }

    public BorderedTextView(Context context) {
        super(context);
        // No attributes here, so the border state gets null instead of an AttributeSet.
        border = new TextBorderState(this, null);

        // In the layout editor an empty view gets placeholder text and is forced visible so the
        // preview shows it.
        if (isInEditMode()) {
            if (getText().toString().isEmpty()) {
                setText(context.getString(R.string.view_edit_mode_default_text));
            }
            setVisibility(View.VISIBLE);
        }
    }

    public BorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border = new TextBorderState(this, attrs);

        if (isInEditMode()) {
            if (getText().toString().isEmpty()) {
                setText(context.getString(R.string.view_edit_mode_default_text));
            }
            setVisibility(View.VISIBLE);
        }
    }

    public BorderedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        border = new TextBorderState(this, attrs);

        if (isInEditMode()) {
            if (getText().toString().isEmpty()) {
                setText(context.getString(R.string.view_edit_mode_default_text));
            }
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Border first, then the text drawn over it.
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
