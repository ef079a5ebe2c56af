/*
 * Radar animation: three rings and a cross in circleColor, plus a rotating sweep while running.
 * start posts frameRunnable, which adds STEP_DEGREES to degrees, invalidates and reposts itself
 * every FRAME_INTERVAL ms until running goes false. onDraw rotates the gradient from onSizeChanged
 * by degrees. Detaching drops the queued frame but keeps running, so reattaching resumes.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * 雷达扫描动画，start()后旋转扫描，stop()后停止
 */
public class RadarView extends View {

    /**
     * 每帧旋转角度
     */
    public static final float STEP_DEGREES = 6f;
    /**
     * At 6 degrees per 16 ms frame, a full turn takes 60 frames, about 0.96 s.
     */
    public static final long FRAME_INTERVAL = 16L;

    public int circleColor = Color.parseColor("#66FF8A00");
    public int sweepColor = Color.parseColor("#FF8A00");

    public Paint circlePaint;
    public Paint sweepPaint;
    public SweepGradient sweepGradient;
    public final Matrix matrix = new Matrix();

    public float degrees = 0f;
    public boolean running = false;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            // Kept within 0 to 360, e.g. 354 + 6 wraps to 0.
            degrees = (degrees + STEP_DEGREES) % 360f;
            invalidate();
            postDelayed(this, FRAME_INTERVAL);
        }
    };

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(dpToPx(1));
        circlePaint.setColor(circleColor);

        sweepPaint = new Paint();
        sweepPaint.setAntiAlias(true);
        sweepPaint.setStyle(Paint.Style.FILL);
    }

    public void start() {
        if (running)
            return;
        running = true;
        removeCallbacks(frameRunnable);
        post(frameRunnable);
    }

    public void stop() {
        if (!running)
            return;
        running = false;
        removeCallbacks(frameRunnable);
        // Redraws once so the sweep, which onDraw paints only while running, disappears.
        invalidate();
    }

    public float dpToPx(float dp) {
        // Scales by the system display density and adds 0.5, e.g. density 3 turns 1 dp into 3.5.
        return dp * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(frameRunnable);
            post(frameRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frameRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is transparent over the first three quarters of the turn, then ramps to
        // sweepColor, so a 90 degree fading tail trails the leading edge. It is centred like
        // onDraw.
        sweepGradient = new SweepGradient(w / 2f, h / 2f,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, sweepColor},
                new float[]{0f, 0.75f, 1f});
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the smaller padded side less the stroke width, e.g. 300x200 with no padding and a
        // 3.5px stroke gives 96.5. Rings sit at r/3, 2r/3 and r around the unpadded centre.
        float r = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - circlePaint.getStrokeWidth();
        if (r <= 0)
            return;

        for (int i = 1; i <= 3; i++)
            canvas.drawCircle(cx, cy, r * i / 3f, circlePaint);
        canvas.drawLine(cx - r, cy, cx + r, cy, circlePaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, circlePaint);

        if (running && sweepGradient != null) {
            matrix.setRotate(degrees, cx, cy);
            sweepGradient.setLocalMatrix(matrix);
            sweepPaint.setShader(sweepGradient);
            canvas.drawCircle(cx, cy, r, sweepPaint);
        }
    }
}
