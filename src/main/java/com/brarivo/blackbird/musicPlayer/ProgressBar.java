/*
 * Custom view that draws a horizontal playback bar. When labels are on, elapsed time is shown on
 * the left and total time on the right. The owner feeds position and max in milliseconds and calls
 * pause or unPause. While paused, a background thread fades the elapsed label's alpha in and out
 * and posts repaint messages to a Handler, which invalidates only the left label area.
 */
package com.brarivo.blackbird.musicPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.util.Util;

public class ProgressBar extends View {
    private static final int REPAINT = 45;
    /**
     * Pixel gap between each label and the bar.
     */
    final int SPACE = 8;
    Drawable background = null;
    Drawable background2 = null;
    Paint textPaint = new Paint();
    Paint progressPaint = new Paint();
    Paint progressBckPaint = new Paint();
    int textColor = 0;
    int progressColor = 0;
    int textWidth = 0;
    /**
     * Also used as the text size, and to place the text baseline near the vertical center.
     */
    float textHeight;
    long position = 0;
    long max = 0;
    /**
     * Alpha of the elapsed-time label only; the blink thread writes it and onDraw reads it.
     */
    int blinkAlpha = 255;
    BlinkThread blinkThread = new BlinkThread();
    Thread blinkTh;
    private boolean showLabels = true;

    /**
     * Bound to the thread that builds the view, so repaint requests from the blink thread are
     * handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REPAINT) {
                invalidate(0, 0, textWidth, getHeight());
            }
        }
    };

    public ProgressBar(Context context) {
        super(context);
        TypedArray a = context.obtainStyledAttributes(null, R.styleable.ProgressBar);
        init(a, context);
        a.recycle();
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar);
        init(a, context);
        a.recycle();
    }

    public void setTextColor(int color) {
        textColor = color;
        textPaint.setColor(textColor);
    }

    public void setProgressColor(int color) {
        progressColor = color;
        progressPaint.setColor(progressColor);
    }

    /**
     * The background colour of R.styleable.ProgressBar is also the text colour.
     */
    private void init(TypedArray a, Context context) {
        Resources res = context.getResources();
        textPaint.setColor(a.getColor(R.styleable.ProgressBar_progress_bar_bck_color, textColor));
        textHeight = 20;
        textPaint.setTextSize(textHeight);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setAntiAlias(true);

        // Label width is taken from "00:00" in a monospace font, rounded to the nearest pixel, so
        // every mm:ss string has this width.
        textWidth = (int) (textPaint.measureText("00:00") + 0.5);

        // The fill colour falls back to R.color.gallery_text; the track and text fall back to
        // textColor, which is still 0 at this point.
        progressPaint.setColor(a.getColor(R.styleable.ProgressBar_progress_bar_frg_color, res.getColor(R.color.gallery_text)));
        progressPaint.setStrokeWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_progress_bar_width, 2));

        progressBckPaint.setColor(a.getColor(R.styleable.ProgressBar_progress_bar_bck_color, textColor));
        progressBckPaint.setStrokeWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_progress_bar_width, 2));

        showLabels = a.getBoolean(R.styleable.ProgressBar_progress_bar_show_labels, true);
    }

    public void updatePosition(long position) {
        this.position = position;
        invalidate();
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = new Rect(0, 0, getWidth(), getHeight());
        if (showLabels) {
            // The bar loses one label width plus SPACE on each side.
            r.left += textWidth + SPACE;
            r.right -= textWidth + SPACE;
        }
        int centerY = getHeight() / 2;
        int height = getHeight();
        canvas.drawLine(r.left, centerY, r.right, centerY, progressBckPaint);
        // Short vertical ticks mark both ends of the track.
        canvas.drawLine(r.left, centerY - 2, r.left, centerY + 2, progressBckPaint);
        canvas.drawLine(r.right, centerY - 2, r.right, centerY + 2, progressBckPaint);
        if (max > 0) {
            // The fill is inset 2 px at each end. For example, width 200, position 30000 and max
            // 120000 give 2 + 196 * 0.25 = 51 px from the left. With max at zero or below, only
            // the empty track is drawn.
            canvas.drawLine(r.left + 2, centerY, (int) (r.left + 2 + (r.width() - 4) * (position * 1.0 / max)), centerY, progressPaint);
        }

        if (showLabels) {
            // Only the elapsed label blinks; alpha is set back to 255 before the total is drawn.
            textPaint.setAlpha(blinkAlpha);
            // position and max are milliseconds, shown as minutes:seconds.
            canvas.drawText(Util.formatDuration(position), 0, (height + textHeight) / 2, textPaint);
            textPaint.setAlpha(255);
            canvas.drawText(Util.formatDuration(max), r.right + SPACE, (height + textHeight) / 2, textPaint);
        }
    }

    /**
     * A call starts a blink thread unless one still runs, which then goes on. unPause stops it
     * within about 100 ms and restores full alpha.
     */
    public void pause() {
        if (showLabels) {
            blinkThread.blinking = true;
            if (blinkTh == null || !blinkTh.isAlive()) {
                blinkTh = new Thread(blinkThread);
                blinkTh.start();
            }
        }
    }

    public void unPause() {
        // The running thread sees this through the volatile flag at its next check.
        blinkThread.blinking = false;
    }

    private class BlinkThread implements Runnable {
        /**
         * Volatile so that writes from pause and unPause on the UI thread reach the blink loop.
         */
        volatile boolean blinking = true;
        int blinkDirection = -1;
        int blinkStep = 50;

        public void run() {
            while (blinking) {
                try {
                    // Alpha moves 50 per 100 ms tick and is clamped at 0 and 255 before turning
                    // around. For example, 255, 205, 155, 105, 55, 5, then 0, so one full fade out
                    // and back takes about 1.2 s.
                    if (blinkDirection < 0) {
                        blinkAlpha -= blinkStep;
                        if (blinkAlpha < 0) {
                            blinkAlpha = 0;
                            blinkDirection = 1;
                        }
                    } else {
                        blinkAlpha += blinkStep;
                        if (blinkAlpha > 255) {
                            blinkAlpha = 255;
                            blinkDirection = -1;
                        }
                    }
                    handler.sendEmptyMessage(REPAINT);
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Leaves the label fully opaque for the next draw once blinking stops.
            blinkAlpha = 255;
        }

    }
}
