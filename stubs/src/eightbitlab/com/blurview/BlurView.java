/*
 * Stand-in for the BlurView library (eightbitlab.com.blurview), which no registry serves. A
 * BlurView set up with a BlurTarget draws the part of the target behind it, scaled down and back up
 * (a cheap blur: the larger the radius, the coarser the copy), under its own children.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private BlurTarget target;
    private boolean blurEnabled;
    private float radius = 16f;
    private boolean drawing;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];

    public BlurView(Context context) {
        this(context, null, 0);
    }

    public BlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /** Blurs what lies behind this view inside target; blur starts enabled. */
    public BlurView setupWith(BlurTarget target) {
        this.target = target;
        this.blurEnabled = true;
        invalidate();
        return this;
    }

    public BlurView setBlurEnabled(boolean enabled) {
        this.blurEnabled = enabled;
        invalidate();
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        this.radius = Math.max(1f, radius);
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!blurEnabled || drawing || target == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        drawing = true;
        int scale = Math.max(2, Math.round(radius));
        int width = Math.max(1, getWidth() / scale);
        int height = Math.max(1, getHeight() / scale);
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas smallCanvas = new Canvas(small);
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        smallCanvas.scale(1f / scale, 1f / scale);
        smallCanvas.translate(targetLocation[0] - ownLocation[0], targetLocation[1] - ownLocation[1]);
        target.draw(smallCanvas);
        canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        small.recycle();
        drawing = false;
    }
}
