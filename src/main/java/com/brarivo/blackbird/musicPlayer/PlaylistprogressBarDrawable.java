/*
 * Draws a ring arc that shows a percentage, starting at the top and going clockwise, with an
 * optional icon centered inside it.
 */
package com.brarivo.blackbird.musicPlayer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PlaylistprogressBarDrawable extends Drawable {
    Paint p = new Paint();
    Drawable icon;
    int color = 0;
    /**
     * Percent of a full circle, from 0 to 100.
     */
    float percent = 30;

    public PlaylistprogressBarDrawable() {
        p.setColor(0x55ff0000);
    }

    public PlaylistprogressBarDrawable(int color, Drawable icon, float percent) {
        this();
        this.color = color;
        p.setColor(color);
        p.setAntiAlias(true);
        // An 8 px stroke; draw insets the oval by 4 px, half this width, so the stroke stays
        // inside the bounds.
        p.setStrokeWidth(8);
        p.setStyle(Paint.Style.STROKE);
        this.icon = icon;
        this.percent = percent;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF oval = new RectF(getBounds());
        oval.left += 4;
        oval.top += 4;
        oval.right -= 4;
        oval.bottom -= 4;

        // Starts at 270° (12 o'clock); for example, 25 percent sweeps 90° clockwise to 3 o'clock.
        canvas.drawArc(oval, 270, 360 * percent / 100, false, p);

        if (icon != null) {
            // The icon is laid out as a square of its intrinsic width, centered on the bounds.
            int size2 = icon.getIntrinsicWidth() / 2;
            Rect r = getBounds();
            icon.setBounds(r.centerX() - size2, r.centerY() - size2, r.centerX() + size2, r.centerY() + size2);
            icon.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setPercent(float percent) {
        this.percent = percent;
        // Redraws so a new value shows at once.
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Size comes from the icon, so these two calls need an icon to be set.
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }
}
