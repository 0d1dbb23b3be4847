// Stand-in for AMap map SDK's com.amap.api.maps.model.Circle: a circle kept and drawn by the
// stand-in map.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

public class Circle {
    private static final double METRES_PER_DEGREE = 111320;
    private final Projection projection;
    private final View view;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng center;
    private double radius;
    private boolean visible = true;

    /** Made by the stand-in AMap.addCircle. */
    public Circle(CircleOptions o, Projection projection, View view) {
        this.projection = projection;
        this.view = view;
        center = o.center;
        radius = o.radius;
        fill.setColor(o.fillColor);
        stroke.setColor(o.strokeColor);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(o.strokeWidth);
    }

    public void setCenter(LatLng center) {
        this.center = center;
        view.invalidate();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        view.invalidate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    /** Drawn by the stand-in map. */
    public void draw(Canvas canvas) {
        if (!visible || center == null) return;
        Point c = projection.toScreenLocation(center);
        // The stub gets the pixel radius by projecting a point radius / 111320 degrees north of
        // the centre (1113.2 m gives 0.01°) and draws a flat screen circle; the camera's tilt and
        // bearing play no part.
        Point edge = projection.toScreenLocation(new LatLng(center.latitude + radius / METRES_PER_DEGREE, center.longitude));
        float r = Math.abs(c.y - edge.y);
        canvas.drawCircle(c.x, c.y, r, fill);
        canvas.drawCircle(c.x, c.y, r, stroke);
    }
}
