/*
 * Renders a low-resolution copy of a root view and stretches it over its own bounds, which blurs
 * the view through bitmap filtering; a flag stops the nested draw of the root from drawing this
 * drawable again.
 */
package tw.com.gallerix.atone.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws the root view blurred: the view is drawn scaled down by the radius and scaled back up
 * with filtering.
 */
public class BlurDrawable extends Drawable {
    private final View root;
    private final int radius;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** The root holds the view this drawable is the background of: no drawing into itself. */
    private boolean drawing;

    public BlurDrawable(View root, int radius) {
        this.root = root;
        // A radius of zero would divide by zero and a negative one would flip the scale, so it
        // becomes 1, which draws the view unblurred.
        this.radius = Math.max(1, radius);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (drawing || root.getWidth() == 0 || root.getHeight() == 0 || bounds.isEmpty()) {
            return;
        }
        drawing = true;
        // For a 1080x1920 root and radius 8 the bitmap is 135x240; a root narrower than the radius
        // still gets one pixel.
        Bitmap small = Bitmap.createBitmap(Math.max(1, root.getWidth() / radius),
                Math.max(1, root.getHeight() / radius), Bitmap.Config.ARGB_8888);
        Canvas smallCanvas = new Canvas(small);
        smallCanvas.scale(1f / radius, 1f / radius);
        root.draw(smallCanvas);
        canvas.drawBitmap(small, null, bounds, paint);
        small.recycle();
        drawing = false;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
