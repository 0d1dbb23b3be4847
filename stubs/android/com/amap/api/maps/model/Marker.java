// Stand-in for AMap map SDK's com.amap.api.maps.model.Marker: a marker kept by the stand-in map,
// drawn as its icon (or a dot) at its projected position.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

public class Marker {
    private static final float DOT = 8;
    private static final Paint DOT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Projection projection;
    private final List<Object> overlays;
    private final View view;
    private final String title, snippet;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private LatLng position;
    private Point pinned;
    private boolean visible = true, clickable = true;
    private float zIndex, rotateAngle;
    private Object object;

    static {
        DOT_PAINT.setColor(0xFF1E88E5);
    }

    /** Made by the stand-in AMap.addMarker. */
    public Marker(MarkerOptions o, Projection projection, List<Object> overlays, View view) {
        this.projection = projection;
        this.overlays = overlays;
        this.view = view;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
    }

    public LatLng getPosition() {
        return pinned != null ? projection.fromScreenLocation(pinned) : position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        pinned = null;
        view.invalidate();
    }

    /** Keeps the marker at this screen point while the map moves. */
    public void setPositionByPixels(int x, int y) {
        pinned = new Point(x, y);
        view.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getObject() {
        return object;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /** The stand-in has no info windows. */
    public void setInfoWindowEnable(boolean enable) {
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        view.invalidate();
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Degrees, counter-clockwise. */
    public void setRotateAngle(float angle) {
        rotateAngle = angle;
        view.invalidate();
    }

    public void remove() {
        overlays.remove(this);
        view.invalidate();
    }

    /** Drawn by the stand-in map. */
    public void draw(Canvas canvas) {
        if (!visible || getPosition() == null) return;
        Point s = projection.toScreenLocation(getPosition());
        // With no icon the stub draws an 8-pixel dot where the SDK shows its default marker image,
        // so hit tests use the dot's 16-pixel square.
        Bitmap b = icon == null ? null : icon.getBitmap();
        canvas.save();
        canvas.rotate(-rotateAngle, s.x, s.y);
        if (b != null) canvas.drawBitmap(b, s.x - anchorU * b.getWidth(), s.y - anchorV * b.getHeight(), null);
        else canvas.drawCircle(s.x, s.y, DOT, DOT_PAINT);
        canvas.restore();
    }

    /** Whether a tap at (x, y) hits this marker, for the stand-in map. */
    public boolean hit(float x, float y) {
        if (!visible || !clickable || getPosition() == null) return false;
        Point s = projection.toScreenLocation(getPosition());
        Bitmap b = icon == null ? null : icon.getBitmap();
        float w = b == null ? 2 * DOT : b.getWidth(), h = b == null ? 2 * DOT : b.getHeight();
        float left = b == null ? s.x - DOT : s.x - anchorU * w, top = b == null ? s.y - DOT : s.y - anchorV * h;
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }
}
