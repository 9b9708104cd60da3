package com.selletor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view drawn as a circle, with an optional shadow around it.
 */
public class CircImage extends AppCompatImageView {

    /**
     * The only shape; a null shape, the default, draws the image unclipped.
     */
    public enum ImageShape {
        CIRCLE
    }

    /**
     * Paint and path are fields, reused on every draw instead of allocated in onDraw.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private ImageShape imageShape;
    private boolean sizeToFit;
    private boolean shadowVisible;
    private float shadowRadius;
    private int shadowColor = Color.BLACK;

    public CircImage(Context ctx) {
        super(ctx);
    }

    public CircImage(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * When true the view is measured square, as large as its shorter side.
     */
    public void setSizeToFit(boolean sizeToFit) {
        this.sizeToFit = sizeToFit;
        // A layout pass, not just a redraw, since this changes the measured size.
        requestLayout();
    }

    public void setImageViewShape(ImageShape imageShape) {
        this.imageShape = imageShape;
        invalidate();
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
        invalidate();
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate();
    }

    /**
     * The shadow is drawn in a software layer, as hardware drawing ignores shadows on shapes on
     * older versions.
     */
    public void setShadowVisible(boolean shadowVisible) {
        this.shadowVisible = shadowVisible;
        setLayerType(shadowVisible ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (sizeToFit) {
            // Example: measured 300 by 200 becomes 200 by 200.
            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(size, size);
        }
    }

    /**
     * Without the circle shape the image is drawn as a plain ImageView. With it, the circle is
     * shrunk by the shadow radius so the shadow stays inside the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (imageShape != ImageShape.CIRCLE) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 200 by 200 view with shadow radius 10 gives a circle of radius 90, leaving 10
        // pixels on each side for the shadow.
        float radius = Math.min(getWidth(), getHeight()) / 2f - (shadowVisible ? shadowRadius : 0);
        if (shadowVisible) {
            // A white disc casts the shadow and backs the image's transparent parts.
            shadowPaint.setColor(Color.WHITE);
            shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            canvas.drawCircle(cx, cy, radius, shadowPaint);
        }
        // Reset first, or each draw would add another circle to the path.
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore keep the clip from reaching what is drawn after this method.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
