/*
 * A scrolling text view showing recently printed lines, each optionally coloured. printLine
 * flattens a line into a Line stored in a BoundedDeque created with capacity 100, truncating it to
 * the view width only while visible. refreshText rebuilds the whole text from those lines, applies
 * colour spans and scrolls to the bottom, and lines printed while hidden appear once setVisibility
 * makes the view visible.
 */
package com.mivonia.velnonor.client.modes.display.views.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.BoundedDeque;

public class ConsoleView extends AppCompatTextView {

    private final StringBuilder textBuffer;
    private final List<ColorSpan> spans;
    private BoundedDeque<Line> lines;

    public ConsoleView(Context context) {
        super(context);
        // Edit mode creates neither buffers nor lines, so printing works only at runtime.
        if (isInEditMode()) {
            textBuffer = null;
            spans = null;
            return;
        }

        textBuffer = new StringBuilder();
        lines = new BoundedDeque<>(100);
        spans = new ArrayList<>();
        // With a movement method set, getText returns a Spannable, which refreshText relies on
        // when it casts.
        setMovementMethod(new ScrollingMovementMethod());
    }

    public ConsoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            textBuffer = null;
            spans = null;
            return;
        }
        textBuffer = new StringBuilder();
        lines = new BoundedDeque<>(100);
        spans = new ArrayList<>();
        setMovementMethod(new ScrollingMovementMethod());
    }

    public ConsoleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            textBuffer = null;
            spans = null;
            return;
        }
        textBuffer = new StringBuilder();
        lines = new BoundedDeque<>(100);
        spans = new ArrayList<>();
        setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            refreshText();
        }
    }

    public void printLine(String line) {
        printLine(line, false, null);
    }

    public void printLine(String line, boolean replace) {
        printLine(line, replace, null);
    }

    public void printLine(String line, boolean replace, @Nullable Integer color) {
        if (line == null || line.isEmpty()) {
            return;
        }

        // Newlines are removed and whitespace runs collapse to one space, so each entry is one row
        // ending in the appended newline.
        line = line.replaceAll("[\\n\r]", "").replaceAll("\\s+", " ");
        // replace swaps the newest line for this one; on an empty deque it just appends.
        if (replace && lines.size() >= 1) {
            lines.removeLast();
        }
        if (getVisibility() == View.VISIBLE) {
            // breakText counts the characters that fit in the inner width; if 20 fit in a
            // 30-character line, the first 19 plus an ellipsis are kept, and a count of 0 keeps
            // the whole line.
            int length = getPaint().breakText(line, true, getWidth() - getPaddingLeft() - getPaddingRight(), null);

            if (length > 0) {
                if (line.length() > length) {
                    lines.add(new Line(line.substring(0, length - 1) + "…\n", color));
                } else {
                    lines.add(new Line(line + "\n", color));
                }
            } else {
                lines.add(new Line(line + "\n", color));
            }
            refreshText();
        } else {
            // Hidden lines are stored untruncated and only rendered when the view becomes visible.
            lines.add(new Line(line + "\n", color));
        }
    }

    public void refreshText() {
        textBuffer.setLength(0);
        spans.clear();

        // Span ranges are offsets into the rebuilt buffer, recorded while appending.
        for (Line line : lines) {
            if (line.color != null) {
                int start = textBuffer.length();
                textBuffer.append(line.text);
                int end = textBuffer.length();
                spans.add(new ColorSpan(line.color, start, end));
            } else {
                textBuffer.append(line.text);
            }
        }

        setText(textBuffer.toString());
        if (!spans.isEmpty()) {
            Spannable text = (Spannable) getText();
            for (ColorSpan span : spans) {
                text.setSpan(new ForegroundColorSpan(span.color), span.start, span.end, 0);
            }
        }

        Layout layout = getLayout();
        if (layout != null) {
            // The top of the line past the last is the text height, so with 500 pixels of text in
            // a 300-pixel view the scroll is 200, showing the last lines.
            int scrollAmount = layout.getLineTop(getLineCount()) - getHeight();
            // if there is no need to scroll, scroll will be 0
            if (scrollAmount > 0) {
                scrollTo(0, scrollAmount);
            } else {
                scrollTo(0, 0);
            }
        }
    }

    public void clear() {
        lines.clear();
        setText("");
    }

    /**
     * One stored row: text with its newline, and a colour that is null for the default.
     */
    class Line {
        public final String text;
        public final Integer color;

        private Line(String text, @Nullable Integer color) {
            this.text = text;
            this.color = color;
        }
    }

    class ColorSpan {
        public final int color;
        public final int start;
        public final int end;

        private ColorSpan(int color, int start, int end) {
            this.color = color;
            this.end = end;
            this.start = start;
        }
    }
}
