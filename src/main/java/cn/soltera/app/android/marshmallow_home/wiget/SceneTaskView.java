/*
 * Timeline strip that draws a task's segments back to back from time 0. It draws a baseline, a bar
 * for each segment with a duration, with height scaled by amount against MAX_AMOUNT, and a
 * vertical mark for each zero-length segment. The chained setters only store values, so render
 * must be called to redraw.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.ui.SceneActivity;

/**
 * 场景任务视图：在与 {@link TimeScaleView} 相同的时间轴上绘制任务的各个时间段
 */
public class SceneTaskView extends View {

    /**
     * 时间段数值(amount)的最大值
     */
    public static final int MAX_AMOUNT = 7;

    public SceneActivity.Task task;
    /**
     * 100毫秒对应的像素宽度
     */
    public int unitWidth = 16;
    /**
     * 起始时间，毫秒
     */
    public int timeStart = 0;

    public int barColor = Color.parseColor("#FF8A00");
    public int markColor = Color.parseColor("#999999");
    public int lineColor = Color.parseColor("#DDDDDD");

    public Paint paint;

    public SceneTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dpToPx(1));
    }

    public SceneTaskView bindTask(SceneActivity.Task task) {
        this.task = task;
        return this;
    }

    public SceneTaskView setUnitWidth(int unitWidth) {
        this.unitWidth = unitWidth;
        return this;
    }

    public SceneTaskView setTimeStart(int timeStart) {
        this.timeStart = timeStart;
        return this;
    }

    public void render() {
        invalidate();
    }

    public float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }

    /**
     * Maps milliseconds to x at unitWidth pixels per 100 ms after the left padding, e.g. unitWidth
     * 16, timeStart 0 and time 1500 give padding + 240.
     */
    public final float timeToPixel(int time) {
        return getPaddingLeft() + (time - timeStart) * (float) unitWidth / 100f;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to 40 dp unless the parent's spec fixes or caps it.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) dpToPx(40), heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();
        final int top = getPaddingTop();
        final int bottom = getHeight() - getPaddingBottom();

        paint.setColor(lineColor);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // The baseline is drawn first, so it shows even with no task or a non-positive unitWidth.
        if (task == null || unitWidth <= 0)
            return;

        // Start times are the running sum of earlier durations, e.g. durations 500, 0, 1000 start
        // at 0, 500 and 500. With unitWidth 16 that gives a bar over 0 to 80, a mark at 80 and a
        // bar over 80 to 240.
        int time = 0;
        for (SceneActivity.Segment segment : task.getSegments()) {
            float x1 = timeToPixel(time);
            // Stops at the first segment that starts past the right edge.
            if (x1 > right)
                break;

            if (segment.duration > 0) {
                float x2 = timeToPixel(time + segment.duration);
                if (x2 > left) {
                    // Amount 7 fills the padded height, and amount 3 in 120px gives about 51px.
                    // Bars are clipped to the padded edges.
                    float h = (bottom - top) * (float) segment.amount / MAX_AMOUNT;
                    paint.setColor(barColor);
                    canvas.drawRect(Math.max(x1, left), bottom - h, Math.min(x2, right), bottom, paint);
                }
            } else if (x1 >= left) {
                // 无时长的时间段，画一条标记线
                paint.setColor(markColor);
                canvas.drawLine(x1, top, x1, bottom, paint);
            }
            time += segment.duration;
        }
    }
}
