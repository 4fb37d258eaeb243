/*
 * Draws a twelve-spoke activity indicator in one of two modes. When spinning, a main-looper
 * handler calls run every 50 ms: each spoke's alpha fades, the head spoke lights up in turn, and
 * the rotation slows until it stops. When not spinning, the spokes from the first up to the one
 * matching progress are drawn, lit as progress passes them. Native code pushes state through
 * doAISync and syncHourglassAI. run only advances frames after onDraw has cleared stopped, so no
 * frame advances before the first draw.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

class UIActivityIndicator extends UIView implements Runnable {
    public float maxProgress = 1;
    public float progress;
    public float inset;
    public int color;

    public static Paint sharedPaint;
    public Handler handler;
    /**
     * One alpha value, 0 to 255, per spoke, in drawing order.
     */
    public int[] alphas = new int[12];
    public int headIndex;
    public float angle;
    public float angularVelocity;
    public boolean spinning;
    public boolean reversed;
    public boolean stopped;

    @Keep
    public static IView create(long nativeHandle) {
        return new UIActivityIndicator(nativeHandle);
    }

    @Keep
    public UIActivityIndicator(long nativeHandle) {
        this.nativeView = nativeHandle;
        alphas[0] = 0xff;
    }

    // Spinning.
    public void setSpinning(boolean v) {
        spinning = v;
        if (spinning) {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            else
                handler.removeCallbacks(this);
            handler.postDelayed(this, 50);
            headIndex = 0;
            angle = reversed ? (float)Math.PI : 0;
            angularVelocity = 2 * (float)Math.PI / 60;
            stopped = true;
        }
        else {
            if (handler != null) {
                handler.removeCallbacks(this);
                handler = null;
            }
            angle = reversed ? (float)Math.PI : 0;
            angularVelocity = 0;
            for (int index = 0; index < 12; ++index)
                alphas[index] = 0;
        }
    }

    @Keep
    public void doAISync(
        boolean syncInset,
        float inset,
        boolean syncProgress,
        float progress,
        float maxProgress,
        boolean syncSpinning,
        boolean spinning,
        boolean syncReversed,
        boolean reversed,
        boolean syncColor,
        int color
    ) {
        if (sharedPaint == null) {
            sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sharedPaint.setStyle(Paint.Style.STROKE);
            sharedPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (syncInset)
            this.inset = inset;
        if (syncColor)
            this.color = color;
        if (syncReversed)
            this.reversed = reversed;
        if (syncSpinning)
            setSpinning(spinning);
        if (syncProgress) {
            this.progress = progress;
            this.maxProgress = maxProgress;
            if (!this.spinning)
                alphas[(int)(11 * progress / maxProgress)] = 0xff;
            else if (progress <= 0)
                alphas[0] = 0xff;
        }
        UIActivityIndicator.this.invalidate();
    }

    @Keep
    public void syncHourglassAI(boolean syncBySpinning, boolean spinning) {
        if (syncBySpinning)
            setSpinning(spinning);
        UIActivityIndicator.this.invalidate();
    }

    @Override
    public void removeFromParent() {
        super.removeFromParent();
        // Stop animation.
        setSpinning(false);
    }

    // runnable interface
    @Override
    public void run() {
        if (!stopped) {
            for (int index = 0; index < 12; ++index)
                alphas[index] = Math.max(0, alphas[index] - 20);
            alphas[headIndex] = 0xff;
            headIndex = (headIndex + 1) % 12;

            angle += angularVelocity;
            // Slows by a quarter of a degree per tick, so the starting 6 degrees per tick reaches
            // 0 after 24 ticks, about 1.2 s.
            angularVelocity = Math.max(0, angularVelocity - 0.25f * (float)Math.PI / 180);

            postInvalidate();
        }
        if (handler != null)
            handler.postDelayed(this, 50);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, width 100, height 80 and inset 4 give 76, so the spokes run from radius 19
        // to 38.
        float commonRadius = Math.min(width, height) - inset;
        float innerRadius = commonRadius / 4;
        float outerRadius = commonRadius / 2;
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        int visibleCount = spinning ? 12 : (int)(11 * progress / maxProgress) + 1;
        sharedPaint.setStrokeWidth(inset);
        for (int index = 0; index < visibleCount; ++index) {
            float current = angle + index * ((float)Math.PI / 6);
            // Keeps the RGB bits and replaces the top byte with the spoke's alpha; for example,
            // alpha 0x80 turns 0xFF336699 into 0x80336699.
            color = (alphas[index] << 24) + (color & 0x00ffffff);
            sharedPaint.setColor(color);
            canvas.drawLine(
                    centerX + innerRadius * (float)Math.sin(current), centerY - innerRadius * (float)Math.cos(current),
                    centerX + outerRadius * (float)Math.sin(current), centerY - outerRadius * (float)Math.cos(current),
                    sharedPaint
            );
        }
        stopped = false;
    }
}
