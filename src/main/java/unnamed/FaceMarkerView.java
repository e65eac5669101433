package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Face marker overlay view
 */
public class FaceMarkerView extends View {

    private Paint paint;

    private float centerX = 0;
    private float centerY = 0;
    private int width = 0;
    private int height = 0;

    /**
     * FaceMarkerView constructor.
     * @param context Application context.
     */
    public FaceMarkerView(Context context) {
        super(context);
    }

    /**
     * Set circle shaped marker's properties.
     * @param centerX Circle center x.
     * @param centerY Circle center y.
     * @param width Face width.
     * @param height Face height.
     */
    public void setCircle(float centerX, float centerY, int width, int height) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;

        // setCircle must run before the view is drawn, since the paint is created only here.
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        invalidate();
    }

    /**
     * MarkerView's drawing method.
     * @param canvas Draw to this.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double widthRatio = 1.2;
        // Integer division happens before scaling: width 100 and height 90 give 190 / 4 = 47, and
        // 47 × 1.2 = 56.4.
        float circleRadius = (float) ((this.width + this.height) / 4 * widthRatio);
        canvas.drawCircle(this.centerX, this.centerY, circleRadius, this.paint);
    }
}
