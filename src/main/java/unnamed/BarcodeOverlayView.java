package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Simple barcode overlay view
 */
public class BarcodeOverlayView extends View {

    private Paint paint;
    private Rect bounds;

    /**
     * BarcodeOverlayView constructor.
     * @param context Application context.
     */
    public BarcodeOverlayView(Context context) {
        super(context);
    }

    /**
     * Set barcode overlay view's drawing properties.
     * @param left Left = x.
     * @param top Top = y.
     * @param right X + width.
     * @param bottom Y + height.
     */
    public void setRect(int left, int top, int right, int bottom) {
        // Must be called before the view is drawn, because bounds and paint are created only here
        // and onDraw uses both. Each call replaces the paint and requests a redraw.
        this.bounds = new Rect(left, top, right, bottom);

        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        invalidate();
    }

    /**
     * Overlay's drawing method.
     * @param canvas Draw to this.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(this.bounds, this.paint);
    }
}
