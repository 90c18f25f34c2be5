/*
 * Stand-in for the ArcProgress view of the circleprogress library (the served release lacks
 * members the app calls in this package). Draws a 270 degree track open at the bottom, the
 * progress (0..100) along it, the percentage in the middle and a label in the opening.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private String bottomText = "";

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // This stub clamps progress to 0..100, unlike the library's ArcProgress, whose maximum is
        // settable (100 by default) and which wraps a progress above it to the remainder.
        this.progress = Math.max(0, Math.min(100, progress));
        describe();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText == null ? "" : bottomText;
        describe();
    }

    private void describe() {
        setContentDescription(bottomText + " " + progress + "%");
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
        float stroke = size / 14f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = size / 2f - stroke;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setStrokeWidth(stroke);

        arcPaint.setColor(Color.rgb(224, 224, 224));
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        if (progress > 0) {
            arcPaint.setColor(Color.rgb(0, 150, 136));
            canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * progress / 100f, false, arcPaint);
        }

        textPaint.setTextSize(size / 5f);
        canvas.drawText(progress + "%", cx, cy + textPaint.getTextSize() / 3f, textPaint);
        textPaint.setTextSize(size / 10f);
        canvas.drawText(bottomText, cx, cy + radius, textPaint);
    }
}
