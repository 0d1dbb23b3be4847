// Stand-in for AMap map SDK's com.amap.api.maps.model.Polyline: a line kept and drawn by the
// stand-in map.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

public class Polyline {
    private final Projection projection;
    private final List<Object> overlays;
    private final View view;
    private final List<LatLng> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Made by the stand-in AMap.addPolyline. */
    public Polyline(PolylineOptions o, Projection projection, List<Object> overlays, View view) {
        this.projection = projection;
        this.overlays = overlays;
        this.view = view;
        points = o.points;
        paint.setColor(o.color);
        paint.setStrokeWidth(o.width);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void remove() {
        overlays.remove(this);
        view.invalidate();
    }

    /** Drawn by the stand-in map. */
    public void draw(Canvas canvas) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        canvas.drawPath(path, paint);
    }
}
