/*
 * Stand-in for the speedometer gauge view of the speedviewlib library, under the name the
 * dashboard uses. Draws a 270 degree dial split into a low, a medium and a high band, a needle
 * at the value shown and the value as a number below the hub.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class f extends View {
    private static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;

    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();
    private int maxSpeed = 100;
    private int lowSpeedPercent = 60;
    private int mediumSpeedPercent = 87;
    private int speed;

    public f(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(Color.DKGRAY);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        d(0);
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setLowSpeedPercent(int percent) {
        lowSpeedPercent = percent;
        invalidate();
    }

    public void setMediumSpeedPercent(int percent) {
        mediumSpeedPercent = percent;
        invalidate();
    }

    /** Shows the value: the needle points at it (held within 0..max) and the number reads it. */
    public void d(int value) {
        speed = value;
        setContentDescription(String.valueOf(value));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = (int) (160 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = size / 2f - stroke;
        dial.set(cx - radius, cy - radius, cx + radius, cy + radius);
        bandPaint.setStrokeWidth(stroke);

        // Percent values outside 0..100 are stored by the setters and only clamped here when
        // drawn, in this stub, unlike speedviewlib, whose setLowSpeedPercent and
        // setMediumSpeedPercent throw IllegalArgumentException outside 0..100.
        float low = SWEEP_ANGLE * Math.max(0, Math.min(100, lowSpeedPercent)) / 100f;
        float medium = Math.max(low, SWEEP_ANGLE * Math.max(0, Math.min(100, mediumSpeedPercent)) / 100f);
        drawBand(canvas, Color.rgb(76, 175, 80), 0, low);
        drawBand(canvas, Color.rgb(255, 193, 7), low, medium);
        drawBand(canvas, Color.rgb(244, 67, 54), medium, SWEEP_ANGLE);

        float fraction = maxSpeed > 0 ? Math.max(0, Math.min(speed, maxSpeed)) / (float) maxSpeed : 0;
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        float length = radius - stroke;
        needlePaint.setStrokeWidth(stroke / 3f);
        canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(angle)),
                cy + (float) (length * Math.sin(angle)), needlePaint);
        canvas.drawCircle(cx, cy, stroke / 2f, needlePaint);

        textPaint.setTextSize(size / 7f);
        canvas.drawText(String.valueOf(speed), cx, cy + radius * 0.6f, textPaint);
    }

    private void drawBand(Canvas canvas, int color, float from, float to) {
        if (to <= from) return;
        bandPaint.setColor(color);
        canvas.drawArc(dial, START_ANGLE + from, to - from, false, bandPaint);
    }
}
