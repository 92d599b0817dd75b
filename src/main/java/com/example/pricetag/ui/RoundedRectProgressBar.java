/*
 * A custom View that draws a grey rounded track over its full size, then a blue rounded fill from
 * the left edge to progress percent of its width.
 */
package com.example.pricetag.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded bar filled from the left to its progress, 0 to 100.
 */
public class RoundedRectProgressBar extends View {

    /**
     * Tests read this field directly. Assigning it directly bypasses setProgress's 0..100 clamp
     * and the redraw.
     */
    public int progress;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundedRectProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the value within 0..100 and redraws.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With the radius at half the height, the ends are full semicircles.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The same rect is narrowed for the fill. For example, with a width of 200 and a progress
        // of 60, right becomes 120.
        rect.right = getWidth() * progress / 100f;
        paint.setColor(Color.rgb(0x19, 0x76, 0xd2));
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
