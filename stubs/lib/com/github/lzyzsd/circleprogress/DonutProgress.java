/*
 * Stand-in for the DonutProgress view of the circleprogress library (the served release has no
 * setDonut_progress(String) or setText(String)). Draws a ring, the progress (0..100) clockwise
 * from the top, and a text in the middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private String text = "";

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Progress in percent, given as a decimal number. */
    public void setDonut_progress(String percent) {
        // A value above 100 is clamped to 100 in this stub, unlike the library's setProgress,
        // which wraps a value above its max with a modulo.
        progress = Math.max(0f, Math.min(100f, Float.parseFloat(percent)));
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        setContentDescription(this.text);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = size / 2f - stroke;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        ringPaint.setStrokeWidth(stroke);

        ringPaint.setColor(Color.rgb(224, 224, 224));
        canvas.drawCircle(cx, cy, radius, ringPaint);
        ringPaint.setColor(Color.rgb(0, 150, 136));
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, ringPaint);

        textPaint.setTextSize(size / 9f);
        canvas.drawText(text, cx, cy + textPaint.getTextSize() / 3f, textPaint);
    }
}
