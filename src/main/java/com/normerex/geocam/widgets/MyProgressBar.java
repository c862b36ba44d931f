/*
 * Draws a vertical bar that fills from the top and, once started, refills every second as a
 * looping busy indicator. start() records the start time and posts a runnable on the view's
 * Handler. The runnable sets progress from the milliseconds elapsed modulo 1000, redraws and
 * reposts itself every 10 ms. onDraw paints the background and the filled part as rounded
 * rectangles. stop() removes the pending runnable and resets progress. Both rely on getHandler(),
 * which is null until the view is attached, so before attachment they only change fields.
 */
package com.normerex.geocam.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.normerex.geocam.NVApplication;

public class MyProgressBar extends View {

    private Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF backRect = new RectF();
    private RectF progressRect = new RectF();
    /**
     * Corner radius in pixels, 2 dp converted through dpToPx.
     */
    private float radius;
    private boolean started;
    /**
     * Fill percentage in the range 0 to 99 while running.
     */
    private int progress;
    private long startTime;

    public MyProgressBar(Context context) {
        super(context);
        init();
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(Color.parseColor("#637c59"));
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.parseColor("#c1e6b1"));
        radius = dpToPx(2);
    }


    protected void onDraw(Canvas canvas) {
        // Both sizes shrink by 1 dp, so the rectangles stop 1 dp short of the right and bottom
        // edges.
        int height = (int) (getHeight() - dpToPx(1));
        int width = (int) (getWidth() - dpToPx(1));

        // progress fills vertically from the top
        float progressHeight = (progress * height) / 100;

        // progressHeight is computed in int arithmetic before widening: progress 37 and height 200
        // give 7400 / 100 = 74.
        backRect.set(0, 0, width, height);
        progressRect.set(0, 0, width, (int) progressHeight);

        canvas.drawRoundRect(backRect, radius, radius, backPaint);
        canvas.drawRoundRect(progressRect, radius, radius, progressPaint);

    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();
            // Elapsed time wraps every second and /10 maps it to 0..99: 2350 ms elapsed gives 350,
            // so progress is 35.
            long millis = (currentTime - startTime) % 1000;
            progress = (int) (millis / 10);
            invalidate();
            // Rescheduling ends once the view is detached and getHandler() returns null.
            final Handler handler = getHandler();
            if (handler != null)
                handler.postDelayed(runnable, 10);

        }
    };

    public void start() {
        started = true;
        progress = 0;
        startTime = System.currentTimeMillis();
        final Handler handler = getHandler();
        if (handler != null)
            handler.post(runnable);
    }

    public void stop() {
        started = false;
        progress = 0;
        final Handler handler = getHandler();
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    public float dpToPx(float dp) {

        // Density comes from the application context, not the view's own context.
        float d = NVApplication.getContext().getResources().getDisplayMetrics().density;

        return dp * d;
    }


}
