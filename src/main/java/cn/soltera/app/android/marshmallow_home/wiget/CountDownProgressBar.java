/*
 * Draws a countdown ring whose coloured arc starts at the top and shrinks as time runs out. The
 * centre shows the remaining whole seconds while running, or an optional finish text afterwards.
 * start resets the state and posts tick to a main-thread handler. tick recomputes the remaining
 * time from SystemClock uptime rather than counting ticks, so handler delays do not skew it, then
 * reports onTick or onFinish. finish stops the countdown without calling onFinish. The generation
 * counter lets tick detect a restart made inside a listener callback, so the old chain does not
 * schedule a second loop.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形倒计时进度条：圆环显示剩余时间比例，中间显示剩余秒数或结束文字
 */
public class CountDownProgressBar extends View {

    public interface ProgressListener {
        /**
         * @param remainingMs 剩余毫秒数
         */
        void onTick(long remainingMs);

        void onFinish();
    }

    /**
     * 刷新间隔
     */
    public static final long TICK_INTERVAL = 100L;

    public int ringColor = Color.parseColor("#E0E0E0");
    public int progressColor = Color.parseColor("#FF8A00");
    public int textColor = Color.parseColor("#333333");

    public Paint paint;
    public TextPaint textPaint;
    public final RectF ringRect = new RectF();

    public ProgressListener listener;
    public long startTime;
    public int duration;
    public long remaining;
    public boolean running = false;
    public String text;
    /**
     * 每次start加1，用于判断回调中是否已重新开始
     */
    public int generation = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public CountDownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * (重新)开始倒计时
     *
     * @param durationMs 倒计时总时长，毫秒
     * @param l          进度监听
     */
    public void start(int durationMs, ProgressListener l) {
        // Removing pending ticks first means that calling start again replaces any running chain
        // instead of adding another.
        handler.removeCallbacks(tickRunnable);
        listener = l;
        duration = durationMs;
        remaining = durationMs;
        startTime = SystemClock.uptimeMillis();
        text = null;
        running = true;
        generation++;
        invalidate();
        // The first tick runs on a later main-loop pass, not inside start, so onTick is never
        // called synchronously from start.
        handler.post(tickRunnable);
    }

    /**
     * 停止倒计时(不通知onFinish)并显示文字，text为null时不显示文字
     */
    public void finish(String text) {
        handler.removeCallbacks(tickRunnable);
        running = false;
        this.text = text;
        invalidate();
    }

    public void setListener(ProgressListener l) {
        listener = l;
    }

    public final void tick() {
        if (!running)
            return;

        int gen = generation;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Clamped at 0 so a late tick never yields a negative value. For example, duration 3000
        // and elapsed 3040 give 0 and take the finish branch.
        remaining = Math.max(0, duration - elapsed);
        invalidate();

        // The next tick is delayed by at most TICK_INTERVAL but never past the end. With 40 ms
        // left it fires after 40 ms, so the finish is not late.
        if (remaining > 0) {
            if (listener != null)
                listener.onTick(remaining);
            // 回调中可能已停止或重新开始
            if (running && gen == generation)
                handler.postDelayed(tickRunnable, Math.min(TICK_INTERVAL, remaining));
        } else {
            // running is cleared before onFinish, so the listener can call start or finish from
            // inside it.
            running = false;
            if (listener != null)
                listener.onFinish();
        }
    }

    public float dpToPx(float dp) {
        // Adding 0.5 rounds to nearest when the caller casts to int: 160 dp at density 2 gives
        // 320.5, which becomes 320.
        return dp * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops callbacks while detached. running stays true, so onAttachedToWindow resumes, and
        // because remaining derives from startTime, time spent detached still counts.
        handler.removeCallbacks(tickRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            handler.removeCallbacks(tickRunnable);
            handler.post(tickRunnable);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is a 160 dp square. resolveSize applies the parent's exact or at-most
        // constraint.
        int size = (int) dpToPx(160);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0)
            return;

        // The stroke is 1/15 of the size, and the radius subtracts it so the ring's outer edge
        // stays inside the padded area. For size 300: stroke 20, r 140, outer edge at 150.
        float stroke = size / 15f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float r = (size - stroke) / 2f;
        ringRect.set(cx - r, cy - r, cx + r, cy + r);

        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        canvas.drawArc(ringRect, 0, 360, false, paint);

        // A zero duration gives ratio 0 instead of dividing by zero, so only the background ring
        // is drawn.
        float ratio = duration > 0 ? (float) remaining / duration : 0f;
        if (ratio > 0) {
            paint.setColor(progressColor);
            canvas.drawArc(ringRect, -90, 360 * ratio, false, paint);
        }

        // Seconds are rounded up: 2001 ms shows "3s" and 1000 ms shows "1s". When stopped, the
        // finish text is shown, and nothing is drawn if it is null.
        String centerText = running ? ((remaining + 999) / 1000) + "s" : text;
        if (centerText != null) {
            textPaint.setTextSize(running ? size / 4f : size / 8f);
            // Offsetting by half of descent plus ascent centres the glyph box vertically on cy.
            float y = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(centerText, cx, y, textPaint);
        }
    }
}
