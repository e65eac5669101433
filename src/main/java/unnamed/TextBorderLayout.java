/*
 * Contract for views that outline their text. Implementers supply the x position and baseline that
 * TextBorderDrawer draws at. TextBorderState reads the outline width and colour from XML
 * attributes and builds a centre-aligned, anti-aliased stroke Paint matching the TextView.
 * drawText writes the fitting length into the state on each draw.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.digitalpixel.client.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public interface TextBorderLayout {
	
	public static final AsyncLogger LOG = LoggerConfig.getLogger(TextBorderLayout.class);

	public static class TextBorderState {

		/**
		 * Shared by every state and 0 until assigned.
		 */
		public static int defaultColor;

		private final Paint paint = new Paint();
		private final TextView textView;
		/**
		 * Written by TextBorderDrawer.drawText on each draw and read back immediately for
		 * truncation.
		 */
		private int maxLength;
		private float strokeWidth;
		private int strokeColor;

		public TextBorderState(TextView textView, AttributeSet attributeSet) {
			this.textView = textView;

			TypedArray attrs = textView.getContext().obtainStyledAttributes(attributeSet, R.styleable.TextBorder);
			// The width defaults to 0. The colour falls back to defaultColor as it is at
			// construction time.
			strokeWidth = attrs.getDimension(R.styleable.TextBorder_textBorderWidth, 0);
			strokeColor = attrs.getColor(R.styleable.TextBorder_textBorderColor, defaultColor);
			attrs.recycle();

			paint.setColor(strokeColor);
			paint.setTextAlign(Paint.Align.CENTER);
			// Text size is copied once here, so later size changes on the TextView are not
			// followed, unlike the typeface.
			paint.setTextSize(textView.getTextSize());
			// STROKE style paints only the glyph outlines, leaving the TextView's own fill visible
			// inside.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setAntiAlias(true);
			paint.setTypeface(textView.getPaint().getTypeface());
		}

		public TextView getTextView() {
			return textView;
		}

		public Paint getPaint() {
			return paint;
		}

		public void setMaxLength(int maxLength) {
			this.maxLength = maxLength;
		}

		public int getMaxLength() {
			return maxLength;
		}

	}
	
	public float getTextX(TextBorderState state, String text);

	public float getBaselineY(TextBorderState state);
	
}
