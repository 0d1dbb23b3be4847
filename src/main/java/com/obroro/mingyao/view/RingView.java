/*
 * Draws a spinner: a full ring in a track colour with a 90-degree round-capped arc whose start
 * angle comes from the system uptime. Every frame asks for the next one while the view is shown,
 * so the arc keeps turning without an animator.
 */
package com.obroro.mingyao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.obroro.mingyao.R;

/**
 * 开锁等待时转动的圆环：浅色整圆上一段深色圆弧，每 1.2 秒转一圈。
 */
public class RingView extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 4dp stroke is converted to pixels using the screen density.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(ContextCompat.getColor(context, R.color.frame_ring_track));
        // arc copies all of track's settings first, so the cap and colour set afterwards are the
        // only differences between them.
        arc.set(track);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(ContextCompat.getColor(context, R.color.frame_ring_arc));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = track.getStrokeWidth() / 2;
        // Insetting by half the stroke width keeps the stroke inside the padded area instead of
        // clipping at the edges.
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(bounds, track);
        // The start angle maps 1200 ms onto 360 degrees; at an uptime of 300 ms past a whole
        // cycle, the arc starts at 90 degrees.
        float start = SystemClock.uptimeMillis() % 1200 * 360f / 1200;
        canvas.drawArc(bounds, start, 90, false, arc);
        if (isShown()) {
            // Redrawing stops once the view is no longer shown, so a hidden ring does not keep the
            // frame loop busy.
            postInvalidateOnAnimation();
        }
    }
}
