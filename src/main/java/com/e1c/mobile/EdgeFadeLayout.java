/*
 * Fades the left and right edges of its children to transparency. setFade stores the fractions and
 * calls applyFade, which turns them into pixel widths and allocates DST_IN paints and rectangles.
 * setPadding, onSizeChanged and applyFade mark edges dirty in dirtyFlags, and dispatchDraw
 * rebuilds the gradient of each dirty edge before drawing. Children are drawn into an offscreen
 * layer, then each edge rectangle is painted over them so the layer keeps only the gradient's
 * alpha there; top and bottom are never faded.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

public abstract class EdgeFadeLayout extends FrameLayout
{
    public EdgeFadeLayout(Context context)
    {
        super(context);
    }

    /**
     * Runs from transparent to opaque black; under DST_IN only alpha counts, so content is
     * invisible at the outer end of a gradient and fully kept at the inner end.
     */
    public static final int[] EDGE_COLORS = new int[] {0x00000000, 0xFF000000};

    public boolean fadeEnabled = false;
    public int leftFadeWidth = 0;
    public int rightFadeWidth = 0;
    public Paint leftPaint = null;
    public Paint rightPaint = null;
    public Rect leftRect = null;
    public Rect rightRect = null;
    /**
     * Bit 0x1 means the left gradient and rectangle must be rebuilt in the next dispatchDraw, bit
     * 0x2 the right; each bit is cleared once its edge is rebuilt.
     */
    public int dirtyFlags = 0;
    public float leftFraction = 0.0f;
    public float rightFraction = 0.0f;

    /**
     * Returns early when none of the stored values change, so repeated calls with the same values
     * do not reallocate paints.
     */
    public void setFade(boolean enabled, float newLeftFraction, float topFraction, float newRightFraction, float bottomFraction)
    {
        // top and bottom fractions are ignored
        if (fadeEnabled == enabled && leftFraction == newLeftFraction && rightFraction == newRightFraction)
            return;

        fadeEnabled = enabled;
        leftFraction = newLeftFraction;
        rightFraction = newRightFraction;
        applyFade();
    }

    public void applyFade()
    {
        if (fadeEnabled)
        {
            // Widths come from the current view width, so a call before layout gives 0;
            // onSizeChanged calls applyFade again when the width changes. Example: width 400 and
            // leftFraction 0.1 give 40 pixels, and rightFraction 0.9 gives round(400 * 0.1) = 40,
            // since the right width is taken from 1 - rightFraction.
            leftFadeWidth = Math.round(getWidth() * leftFraction);
            rightFadeWidth = Math.round(getWidth() * (1 - rightFraction));
            if (leftFadeWidth > 0)
                dirtyFlags |= 0x1;
            if (rightFadeWidth > 0)
                dirtyFlags |= 0x2;
            // The new paints have no shader yet, so each edge with a width above zero is marked
            // dirty above; only those edges are drawn.
            PorterDuffXfermode dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
            leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            leftPaint.setXfermode(dstInMode);
            rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rightPaint.setXfermode(dstInMode);
            leftRect = new Rect();
            rightRect = new Rect();
        }
        else
        {
            leftFadeWidth = 0;
            rightFadeWidth = 0;
            leftPaint = null;
            rightPaint = null;
            leftRect = null;
            rightRect = null;
            dirtyFlags = 0;
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        // Padding moves the fade rectangles, so a changed left or right padding marks that edge
        // for rebuilding.
        if (getPaddingLeft() != left)
            dirtyFlags |= 0x1;
        if (getPaddingRight() != right)
            dirtyFlags |= 0x2;
        super.setPadding(left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width != oldWidth)
        {
            applyFade();
            // Set after applyFade because its disabled branch clears the flags; both edges are
            // then rebuilt for the new width once fading is on.
            dirtyFlags |= 0x3;
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();

        // While fading is off the paints and rectangles are null, and this early return keeps
        // dispatchDraw from using them.
        if (this.getVisibility() == View.GONE || width == 0 || height == 0 || !fadeEnabled)
        {
            super.dispatchDraw(canvas);
            return;
        }

        if ((dirtyFlags & 0x1) == 0x1)
        {
            dirtyFlags &= ~0x1;

            int drawWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Capped at the space between the paddings; for example, width 100, padding 10 on each
            // side and leftFadeWidth 120 give 80.
            int fadeWidth = Math.min(leftFadeWidth, drawWidth);

            int x = getPaddingLeft();
            int y = getPaddingTop();

            leftRect.set(x, y,
                    x + fadeWidth, getHeight() - getPaddingBottom());
            LinearGradient shader = new LinearGradient(x, y, x + fadeWidth, y, EDGE_COLORS,
                    null, Shader.TileMode.CLAMP);
            leftPaint.setShader(shader);
        }

        if ((dirtyFlags & 0x2) == 0x2)
        {
            dirtyFlags &= ~0x2;

            int drawWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int fadeWidth = Math.min(rightFadeWidth, drawWidth);

            // The right gradient starts transparent at the inner edge of the right padding and
            // turns opaque at x - fadeWidth.
            int x = getWidth() - getPaddingRight();
            int y = getPaddingTop();

            rightRect.set(x - fadeWidth, y,
                    x, getHeight() - getPaddingBottom());
            LinearGradient shader = new LinearGradient(x, y, x - fadeWidth, y, EDGE_COLORS,
                    null, Shader.TileMode.REPEAT);
            rightPaint.setShader(shader);
        }

        // DST_IN must act only on the children's pixels; without a separate layer it would also
        // cut into whatever lies below this view.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        if (fadeEnabled && leftFadeWidth > 0)
            canvas.drawRect(leftRect, leftPaint);
        if (fadeEnabled && rightFadeWidth > 0)
            canvas.drawRect(rightRect, rightPaint);

        // Restoring composites the faded layer back onto the canvas.
        canvas.restoreToCount(saved);
    }
}
