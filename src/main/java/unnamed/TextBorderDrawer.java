/*
 * Draws a TextView's text a second time with the outline paint of a TextBorderState, positioned by
 * the layout's callbacks. drawText trims the text to what fits the view's width. getTextX and
 * getTextY compute positions for the paint's centre alignment from gravity and padding.
 */
package unnamed;

import android.graphics.Canvas;
import android.view.Gravity;

public abstract class TextBorderDrawer {

	public static void drawText(TextBorderLayout layout, TextBorderLayout.TextBorderState state, Canvas canvas) {
		String textToDraw = state.getTextView().getText().toString();
		// Counts how many characters fit in the view's width, measured with the TextView's own
		// paint, not the stroke paint.
		state.setMaxLength(state.getTextView().getPaint().breakText(textToDraw, true, state.getTextView().getWidth(), null));

		if (textToDraw.length() > state.getMaxLength()) {
			// Truncated text keeps one character fewer than breakText reported as fitting, and none
			// when not even one fits.
			textToDraw = textToDraw.substring(0, Math.max(state.getMaxLength() - 1, 0));
		}
		// Copied on every draw, so typeface changes on the TextView are picked up.
		state.getPaint().setTypeface(state.getTextView().getPaint().getTypeface());
		canvas.drawText(textToDraw, layout.getTextX(state, textToDraw), layout.getBaselineY(state), state.getPaint());
	}

	/**
	 * Returns the centre x of the text. START gives half the text width plus start padding, e.g.
	 * width 100 and padding 8 give 58. The bit test needs every bit of START, so gravity set as
	 * LEFT falls through to the centred case.
	 */
	public static float getTextX(TextBorderLayout layout, TextBorderLayout.TextBorderState state, String text) {
		if ((state.getTextView().getGravity() & Gravity.START) == Gravity.START) {
			return (float) Math.floor(state.getPaint().measureText(text) / 2f + state.getTextView().getPaddingStart());
		} else if ((state.getTextView().getGravity() & Gravity.END) == Gravity.END) {
			return (float) Math.floor(state.getTextView().getWidth() - state.getPaint().measureText(text) / 2f - state.getTextView().getPaddingEnd());
		} else {
			return (float) Math.floor(state.getTextView().getWidth() / 2);
		}
	}

	/**
	 * Returns a baseline y. TOP gives the negative font top plus top padding. The centred case
	 * splits the glyph box evenly, e.g. height 100, top -40 and bottom 10 give (100 + 40 - 10) / 2
	 * = 65.
	 */
	public static float getTextY(TextBorderLayout layout, TextBorderLayout.TextBorderState state) {
		if ((state.getTextView().getGravity() & Gravity.TOP) == Gravity.TOP) {
			return (float) Math.ceil(-state.getPaint().getFontMetrics().top + state.getTextView().getPaddingTop());
		} else if ((state.getTextView().getGravity() & Gravity.BOTTOM) == Gravity.BOTTOM) {
			return (float) Math.ceil(state.getTextView().getHeight() - state.getPaint().getFontMetrics().bottom - state.getTextView().getPaddingBottom());
		} else {
			return (float) Math.ceil((state.getTextView().getHeight() - state.getPaint().getFontMetrics().top - state.getPaint().getFontMetrics().bottom) / 2f);
		}
	}

	public static void initialize() {
		// Reading the logger forces the interface to be initialized.
		AsyncLogger log = TextBorderLayout.LOG;
	}

}
