/*
 * Custom SeekBar that paints either a vertical track with a tick scale and a thumb, or a rotary
 * dial with an arc scale, and handles touches itself. A value maps to a pixel position or to an
 * angle between -135 and 135 degrees in countPositionAndAngle, and getValue maps them back.
 * onTouch moves the position or angle and reports the value to the listener kept by
 * setOnSeekBarChangeListener. Paints and dial drawables are static, so every instance shares them
 * and each init call changes the text paint for all.
 */
package com.brarivo.blackbird.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.brarivo.blackbird.R;

import eu.brarivo.ui.Skin;

import java.util.Formatter;

/**
 * Seek bar drawn either as a vertical bar with a scale or as a rotary dial.
 */
public class VerticalSeekBar extends SeekBar implements View.OnTouchListener {
    static final String TAG = "VerticalSeekBar";
    /**
     * Key passed to the current Skin's getProperties; a result of 0 means no thumb drawable, so a
     * plain rectangle is drawn as the thumb.
     */
    public static final int SKIN_THUMBS_DRAWABLE = 654;

    /**
     * static skin dependend shared objects
     */
    static Paint paint = new Paint();
    /**
     * These paints are shared by all instances, so the color and size set by the most recently
     * constructed view win.
     */
    static Paint textPaint = new Paint();
    static Paint centerTextPaint = new Paint();
    static Paint thumbPaint = new Paint();
    /**
     * Loaded by the first init only; dialBackground keeps the text color and zero color of the
     * instance that created it.
     */
    static Drawable dial, dialShadow;
    static DialBackground dialBackground;

    /**
     * Dial rotation in degrees, -135 at rangeMin and 135 at rangeMax.
     */
    float angle;
    /**
     * Y coordinate of the thumb center in pixels; -1 means it could not be computed yet because
     * the view had no height.
     */
    float position = 20;
    String label = "1k";
    Drawable thumb;
    int zeroColor;
    int textColor = Color.WHITE;

    /**
     * Half the gap between the two track lines, and the track's top and bottom margin when there
     * is no thumb.
     */
    int inner_space = 20;
    String unit = "dB";
    int textWidth = 20;
    int textHeight = 10;

    Rect thumbRect = new Rect();
    RectF thumbPaintRect = new RectF();

    boolean showLabel, showZeroLine;

    boolean isVertical;
    float rangeMin = 0, rangeMax = 10;
    /**
     * Last value given to setValue; touches do not change it, since getValue derives the result
     * from position or angle.
     */
    float value = 0;

    /**
     * True only while the last touch event was ACTION_MOVE; the value readout above the thumb is
     * drawn only then.
     */
    boolean move = false;


    public VerticalSeekBar(Context context) {
        super(context);
        init(null);
    }

    /**
     * The caller owns this TypedArray; it is only read here and not recycled.
     */
    public VerticalSeekBar(Context context, TypedArray attrs) {
        super(context);
        init(attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar);
        init(a);
        a.recycle();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar);
        init(a);
        a.recycle();
    }

    /**
     * With null attrs no thumb is looked up, inner_space stays 20 and isVertical stays false, so
     * such a view draws as a dial.
     */
    private void init(TypedArray attrs) {
        setOnTouchListener(this);
        thumb = null;

        Resources res = getContext().getResources();

        Skin skin = Skin.getCurrentSkin();
        if (attrs != null) {
            textColor = attrs.getColor(R.styleable.VerticalSeekBar_vertical_seek_bar_textColor, Color.WHITE);
            textPaint.setColor(textColor);
            textPaint.setTextSize(attrs.getInt(R.styleable.VerticalSeekBar_vertical_seek_bar_textSize, textHeight));
            // try to find thumb for seekbar
            if (thumb == null) {
                // The skin is asked for the thumb only when attrs are given.
                int resId = skin.getProperties(this, SKIN_THUMBS_DRAWABLE, 0);
                if (resId != 0) {
                    thumb = res.getDrawable(resId);
                }
            }
            if (thumb != null) {
                inner_space = 4;
            } else {
                // Without a thumb the attribute gives the full gap and is halved, e.g. 12px gives
                // 6px on each side of the center.
                inner_space = attrs.getDimensionPixelSize(R.styleable.VerticalSeekBar_vertical_seek_bar_innerspace, 4);
                inner_space /= 2;
            }
            isVertical = attrs.getBoolean(R.styleable.VerticalSeekBar_vertical_seek_bar_drawer_or_dial, true);
        }
        if (dial == null) {
            dial = getResources().getDrawable(R.drawable.equalizer_dial);
        }
        if (dialShadow == null) {
            dialShadow = getResources().getDrawable(R.drawable.equalizer_dial_shadow);
        }
        if (dialBackground == null) {
            dialBackground = new DialBackground(textColor);
        }
        zeroColor = Color.RED;
        // Read after the text size is set; with null attrs it is whatever size the shared paint
        // already has.
        textHeight = (int) textPaint.getTextSize();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1);
        // Copy of the text paint at a fixed size of 25, centered, used for the value readout.
        centerTextPaint = new Paint(textPaint);
        centerTextPaint.setTextSize(25);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        // Width of a sample value string, used as the length of the long scale ticks; short ticks
        // are half of it.
        textWidth = (int) (textPaint.measureText("+00db") + .5);
        thumbPaint.setColor(attrs != null ? attrs.getColor(R.styleable.VerticalSeekBar_vertical_seek_bar_line_color, Color.WHITE) : Color.WHITE);
        thumbPaint.setStrokeWidth(1);
        // Only its size matters: it gives the rectangle thumb's width and height, 10 by 10 by
        // default.
        thumbPaintRect = new RectF(0, 0, attrs != null ? attrs.getDimensionPixelSize(R.styleable.VerticalSeekBar_vertical_seek_bar_thumb_width, 10) : 10,
                attrs != null ? attrs.getDimensionPixelSize(R.styleable.VerticalSeekBar_vertical_seek_bar_thumb_height, 10) : 10);
        // Label and zero line are shown when attrs are null or the attribute is absent.
        showLabel = attrs == null || attrs.getBoolean(R.styleable.VerticalSeekBar_vertical_seek_bar_show_label, true);
        showZeroLine = attrs == null || attrs.getBoolean(R.styleable.VerticalSeekBar_vertical_seek_bar_show_zero_line, true);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setDrawOrDial(boolean setDraw) {
        isVertical = setDraw;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int mid = w / 2;
        // h is the last pixel row, so track and tick math stay inside the view.
        int h = getHeight() - 1;

        if (isVertical) {
            // setValue ran before layout; now that the height is known, the thumb position is
            // recomputed.
            if (position == -1) {
                countPositionAndAngle();
            }
            // start equals getThumbHeight2, so the track from start to h - start has exactly
            // getSeekLen pixels.
            int start = thumb == null ? inner_space : thumb.getIntrinsicHeight() / 2;
            canvas.drawLine(mid - inner_space, start, mid - inner_space, h - start, thumbPaint);
            canvas.drawLine(mid + inner_space, start, mid + inner_space, h - start, thumbPaint);
            // 51 ticks span 50 intervals, e.g. a 500px track gives one tick every 10px.
            float count = getSeekLen() / 50f;

            // draw seek bar
            // draw line for sound level...
            float left = mid - inner_space;
            float right = mid + inner_space;
            for (int i = 0; i < 50 + 1; i++) {
                int y = (int) (start + i * count);

                // draw larger lines
                int width = i % 5 == 0 ? textWidth : textWidth / 2;

                // Tick 25 is the middle of the track, the value halfway between rangeMin and
                // rangeMax (0 for -12..12); the full-width line borrows textPaint, whose color is
                // restored afterwards.
                if (i == 25 && showZeroLine) {
                    textPaint.setColor(this.zeroColor);
                    canvas.drawLine(0, y, w, y, textPaint);
                    textPaint.setColor(this.textColor);
                }
                canvas.drawLine(left - width, y, left, y, thumbPaint);
                canvas.drawLine(right, y, right + width, y, thumbPaint);
            }

            // draw text label for bar
            if (showLabel) {
                // The label is centered and drawn once above the track and once below it.
                int bLWidth = (int) (textPaint.measureText(label) + .5);
                canvas.drawText(label, (w - bLWidth) / 2, start - 2, textPaint);
                // thumbHeight2 + seekLen is the lower track end, so this baseline lies textHeight
                // + 2 pixels below it.
                canvas.drawText(label, (w - bLWidth) / 2, getThumbHeight2() + getSeekLen() + 2
                        + textHeight, textPaint);

            }
            // draw thumb
            if (thumb == null) { // draw rectangle for thumb
                int ww = (int) (thumbPaintRect.width() / 2);
                int hh = (int) (thumbPaintRect.height() / 2);
                canvas.drawRect(mid - ww, position - hh, mid + ww, hh + position, thumbPaint);
            } else {
                int thW2 = thumb.getIntrinsicWidth() / 2, thH2 = thumb.getIntrinsicHeight() / 2;
                thumb.setBounds(mid - thW2, (int) position - thH2, mid + thW2, (int) position
                        + thH2);
                thumb.draw(canvas);

                Formatter fmt = new Formatter();
                // draw values
                float textSize = centerTextPaint.getTextSize();
                // The readout goes above the thumb unless its top would leave the view; e.g.
                // position 30, half thumb 10, size 25 gives -5, so it moves below to 30 + 10 + 75
                // = 115.
                int valueY = (int) (position - (thH2 + textSize));
                if (valueY - textSize < 0) {
                    valueY = (int) (position + (thH2 + 3 * textSize));
                }
                if (move) {
                    canvas.drawText(fmt.format("%2.1f", getValue()).toString() + unit, mid, valueY,
                            centerTextPaint);
                }
            }
        } else {
            int mid2 = h / 2;
            // Radius from the smaller side, e.g. a 200 by 150 view gives h = 149 and a radius of
            // 74.
            int rSize = w > h ? h / 2 : w / 2;

            // draw background of dial
            dialBackground.setBounds(mid - rSize, mid2 - rSize, mid + rSize, mid2 + rSize);
            dialBackground.draw(canvas);

            // draw dial
            rSize -= 12;
            dial.setBounds(mid - rSize, mid2 - rSize, mid + rSize, mid2 + rSize);
            // Rotation is applied around the center only for the dial; restore keeps it off the
            // label and shadow.
            canvas.save();
            canvas.rotate(angle, mid, mid2);
            dial.draw(canvas);
            canvas.restore();

            // draw label
            int bLWidth = (int) (textPaint.measureText(label) + .5);
            canvas.drawText(label, (w - bLWidth) / 2, mid2 + rSize + textHeight + 2, textPaint);

            // draw dial and border to very top
            dialShadow.setBounds(mid - rSize, mid2 - rSize, mid + rSize, mid2 + rSize);
            dialShadow.draw(canvas);
        }

    }

    /**
     * Inverse of countPositionAndAngle. Vertically, the top of the track is rangeMax: range 0..10,
     * half thumb 10, track 100, position 35 gives 2.5 from the top, so 7.5. Only this branch
     * clamps; the dial maps -135..135 linearly, so angle 0 gives 5.
     */
    public float getValue() {
        // count values
        float range = rangeMax - rangeMin;
        float result = 0f;
        float token;
        if (isVertical) {
            token = ((position - getThumbHeight2()) / getSeekLen()) * range;
            token = range - token;
            result = token;
            result += rangeMin;
            if (result > rangeMax) {
                result = rangeMax;
            }
            if (result < rangeMin) {
                result = rangeMin;
            }
        } else {
            token = (angle + 135f) / 270f;
            result = (token * range) + rangeMin;
        }
        return result;
    }

    /**
     * @param range [0] = min, [1] = max
     */
    public void setRange(short[] range) {
        this.rangeMin = range[0];
        this.rangeMax = range[1];
    }

    /**
     * @param min
     * @param max
     */
    public void setRange(float min, float max) {
        rangeMin = min;
        rangeMax = max;
    }

    /**
     * Range 0..10, value 2.5, track 100, half thumb 10: position = 100 - 25 + 10 = 85 and angle =
     * 0.25 * 270 - 135 = -67.5; the value itself is not clamped.
     */
    private void countPositionAndAngle() {
        float offset = value - rangeMin;
        float range = rangeMax - rangeMin;
        int len = getSeekLen();
        position = len < 0 ? -1 : len - (offset / (1f * range)) * len + getThumbHeight2();
        angle = offset / range * 270f - 135f;
    }

    /**
     * Set the value to the view.
     */
    public void setValue(float value) {
        this.value = value;
        countPositionAndAngle();
        invalidate();
    }

    /**
     * Half of the thumb height, or the inner space when there is no thumb.
     */
    private int getThumbHeight2() {
        return thumb == null ? inner_space : thumb.getIntrinsicHeight() / 2;
    }

    /**
     * Length of the track the thumb can move along.
     */
    private int getSeekLen() {
        // Full height minus half a thumb at each end; negative before layout, which
        // countPositionAndAngle turns into position -1.
        return getHeight() - 1 - (getThumbHeight2() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the mode, so wrap_content takes all the space offered.
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(specSizeW, specSizeH);
    }

    /**
     * x, y are the center of the dial; returns the angle of the touch point in degrees
     *
     * @param x
     * @param y
     */
    private float getAngle(float x, float y, MotionEvent evt) {
        // Degrees clockwise from straight up around the given center: a touch above gives 0, to
        // the right 90, to the left -90, below about ±180, matching the direction of
        // canvas.rotate.
        x = x - evt.getX();
        y = y - evt.getY();
        float angle = 0.0f;
        if (y > 0.0) {
            angle = (float) Math.atan(x / -y);
        } else {
            angle = (float) ((x < 0 ? Math.PI : -Math.PI) - Math.atan(x / y));
        }

        return (float) (angle * (180.0 / Math.PI));
    }

    float startX, startY;

    float startAngle;

    public boolean onTouch(View v, MotionEvent event) {

        Log.i(TAG, "event action " + event.getAction());
        int w = getWidth();
        int mid = w / 2;
        // Despite its name this is the full height; the center y is passed as half of it.
        int mid2 = getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                move = false;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                startX = event.getX();
                startY = event.getY();
                // Stores the gap between dial and finger so dragging turns the dial relative to
                // the grab point: dial 30 with finger at 90 gives -60, and a finger at 100 then
                // yields 40.
                startAngle = angle - this.getAngle(mid, mid2 / 2, event);
                break;
            case MotionEvent.ACTION_UP:
                move = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                move = true;

                break;
            default:
                move = false;
                break;
        }

        boolean result = false;
        if (isVertical) {
            // move the thumb to the touch position when the touch hits the thumb
            int width2 = thumb == null ? (getWidth() / 2) : (thumb.getIntrinsicWidth() / 2);
            int height2 = thumb == null ? (getWidth() / 2) : (thumb.getIntrinsicHeight() / 2);
            thumbRect.set(mid - width2, (int) position - height2, mid + width2, (int) position + height2);
            int y = (int) event.getY();
            if (thumbRect.contains(mid, y)) {
                position = event.getY();
                // Clamped to the track; the lower bound uses the full height, one pixel below the
                // end used by getSeekLen.
                if (position < getThumbHeight2()) {
                    position = getThumbHeight2();
                }
                if (position >= mid2 - getThumbHeight2()) {
                    position = mid2 - getThumbHeight2();
                }
                invalidate();
                if (listener != null) {
                    // The value is truncated to int, so 7.5 is reported as 7.
                    listener.onProgressChanged(this, (int) getValue(), true);
                }
            } else {
                // Returning true consumes the event; when the thumb was hit false is returned, so
                // SeekBar's own touch handling still runs.
                result = true;
            }

        } else {
            // On ACTION_DOWN this yields the old angle, since startAngle was just set from the
            // same point.
            this.angle = this.getAngle(mid, mid2 / 2, event) + startAngle;
            // change dial position to new one
            if (angle > 135) {
                angle = 135;
            }
            if (angle < -135) {
                angle = -135;
            }
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, (int) getValue(), true);
            }
            result = true;
        }

        return result;
    }

    OnSeekBarChangeListener listener;

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept here without calling super, so the base SeekBar never receives this listener.
        this.listener = l;
    }

    /**
     * Class for drawing background of dial
     *
     */
    private class DialBackground extends Drawable {

        int color = Color.WHITE;
        Paint p = new Paint();

        public DialBackground(int color) {
            this.color = color;
            p.setColor(color);
            p.setStrokeWidth(1);
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            // The arc sits 10px inside the bounds; starting at 135 degrees from three o'clock it
            // sweeps over the top, leaving a gap at the bottom.
            RectF bounds = new RectF(getBounds());
            bounds.left += 10;
            bounds.top += 10;
            bounds.right -= 10;
            bounds.bottom -= 10;
            canvas.drawArc(bounds, 135, 270, false, p);
            // and now draw line
            float rad = (float) (Math.PI / 180.0);
            float size = (float) (bounds.width() / 2.0);
            // 19 ticks every 15 degrees; with sin for x and cos for y, 180 points straight up and
            // 45 and 315 are the lower ends, which get long ticks.
            for (int i = 45; i <= 315; i += 15) {
                boolean longTick = (i == 45) | (i == 180) | (i == 315);
                float l = longTick ? 10 : 5;
                // The top tick marks the middle value and uses the outer view's zero color; p's
                // color is reset on each tick.
                if (i == 180) {
                    p.setColor(zeroColor);
                } else {
                    p.setColor(this.color);
                }
                float x, y, a, b, dx2, dy2, dx, dy;
                x = (float) Math.sin(i * rad);
                y = (float) Math.cos(i * rad);
                dx = x * size;
                dy = y * size;
                a = bounds.centerX() + dx;
                b = bounds.centerY() + dy;
                // Each tick runs outward from the circle by l pixels, outside the arc.
                dx2 = x * (size + l);
                dy2 = y * (size + l);
                canvas.drawLine(a, b, bounds.centerX() + dx2, bounds.centerY() + dy2, p);
            }
        }

        /**
         * Alpha and color filters are ignored; the drawable always reports itself as translucent.
         */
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
    }

}
