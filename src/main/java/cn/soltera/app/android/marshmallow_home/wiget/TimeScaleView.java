/*
 * Draws a horizontal time ruler that the user drags to scroll, and reports each new start time to
 * an OnTimeChangedListener. Minor ticks sit scaleWidth/10 pixels apart and each stands for 100
 * units of timeStart; a tick whose unzoomed time is a multiple of 1000 is drawn long and labelled,
 * with zoom multiplying the labelled value. A touch-down records the raw X and the current
 * timeStart, each move recomputes timeStart from the total travel since then, and notifyChanged
 * redraws and calls the listener. onDraw stacks the ticks, a band holding a shaded bar, and a
 * bottom strip carrying the labels.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.center.command.InputRangeUtils;
import cn.myzm.marshmallow_home.R;

public class TimeScaleView extends View {

    /**
     * Unzoomed time at the left padding edge; dragging changes it in steps of 100 and clamps it at
     * 0.
     */
    public int timeStart = 0;

    /**
     * Multiplier for label times; zoomBy keeps it within minZoom..maxZoom, but initAttributes does
     * not clamp it.
     */
    public int zoom = 1;
    public int maxZoom = 5;
    public int minZoom = 1;

    /**
     * 主刻度的高度
     */
    public int majorTickLength = 30;
    /**
     * 次要刻度高度
     */
    public int minorTickLength = 15;
    /**
     * 一个大刻度的宽度
     */
    public int scaleWidth = 162;
    /**
     * 刻度尺的高度
     */
    public int bandHeight = 27;
    /**
     * 刻度尺的颜色
     */
    public int tickColor = Color.GRAY;

    /**
     * 阴影条的高度
     */
    public int barHeight = 15;
    /**
     * 阴影条的颜色
     */
    public int barColor = Color.parseColor("#66000000");
    /**
     * 底部区域的高度
     */
    public int bottomHeight = 42;
    /**
     * 底部区域的颜色
     */
    public int bottomColor = Color.parseColor("#272727");

    /**
     * 文字大小
     */
    public int textSize = 36;
    /**
     * 文字颜色
     */
    public int textColor = Color.GRAY;

    public Paint paint;
    public TextPaint textPaint;

    public OnTimeChangedListener listener;

    public TimeScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);

    }


    /**
     * Snapshot taken on ACTION_DOWN; moveBy measures from it rather than from the last move, so
     * rounding to whole steps does not build up over a long drag.
     */
    public int dragStartX;
    public int dragStartTime;

    public void beginDrag(int x) {
        dragStartX = x;
        dragStartTime = timeStart;
    }

    /**
     * Turns the travel since beginDrag into whole steps of s pixels, with a leftward drag moving
     * time forward. With scaleWidth 162, s is 16, so a drag from x 500 to 450 gives distance 50, c
     * = 3 and timeStart = dragStartTime + 300; travel under 16 pixels either way truncates to 0
     * and changes nothing.
     */
    public void moveBy(int x) {
        int s = scaleWidth / 10;
        int distance = dragStartX - x;
        int c = distance / s;
        if (c == 0)
            return;
        // A rightward drag that starts at time zero is ignored; one from a later start can
        // overshoot and is clamped below.
        if (c < 0 && timeStart == 0)
            return;
        // When the target dragStartTime + c * 100 already equals timeStart, nothing is redrawn or
        // reported.
        if (timeStart != dragStartTime + c * 100) {
            timeStart = dragStartTime + c * 100;
            if (timeStart < 0)
                timeStart = 0;
            new StringBuilder()
                    .append("moveBy: x2=").append(x).append(", c=")
                    .append(c).append(",timeStart=").append(timeStart);
            notifyChanged();
        }
    }

    public boolean hasMoved(int x) {
        return x != dragStartX;
    }

    /**
     * Height used for AT_MOST specs, padding excluded; the field defaults give 30 + 27 + 42 = 99
     * pixels.
     */
    private int getContentHeight() {
        return majorTickLength + bandHeight + bottomHeight;
    }

    /**
     * Adding 0.5 makes the (int) casts at the call sites round to the nearest pixel; e.g. 27dp at
     * density 1.5 gives 40.5 + 0.5 = 41.
     */
    public float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }

    /**
     * Keeps super's result unless a spec is AT_MOST: an AT_MOST height becomes getContentHeight()
     * with widthSize as the width, and an AT_MOST width alone takes both given sizes.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        new StringBuilder()
                .append("widthMode=").append(widthMode)
                .append(", widthSize=").append(widthSize)
                .append(", heightMode=").append(heightMode)
                .append(", heightSize=").append(heightSize);

        if (widthMode == MeasureSpec.AT_MOST
                && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, getContentHeight());
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, getContentHeight());
        }
    }

    /**
     * With zero padding and the defaults, the band spans y 30 to 57, the bar is centred in it at
     * 36 to 51 and inset 1dp at each end, and the bottom strip spans 57 to 99.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        final int top = getPaddingTop();
        final int bottom = getPaddingBottom();
        final int width = getWidth() - left - right;
        final int height = getHeight();

        // Ticks start at y 0 rather than the top padding; minor ticks end on the same line as
        // major ones, so they hang down to the band.
        drawTicks(canvas, left, left + width);

        int y1 = top + majorTickLength;
        int y2 = y1 + bandHeight;
        drawBand(canvas, left, y1, left + width, y2);
        int y3 = y1 + (bandHeight - barHeight) / 2;
        int y4 = y3 + barHeight;
        drawBar(canvas, (int) (left + dpToPx(1)), y3, (int) (left + width - dpToPx(1)), y4);
        int y5 = y1 + bandHeight;
        int y6 = y5 + bottomHeight;
        drawBottom(canvas, left, y5, left + width, y6);
        drawLabels(canvas, left, y5, left + width);
    }

    /**
     * pixelToTime multiplies by zoom on both sides of this test, so it reduces to the unzoomed
     * time being a multiple of 1000: zoom changes label values but not which ticks are long. E.g.
     * with timeStart 300, the tick 7 steps in (time 1000) is the first major one.
     */
    public final boolean isMajorTick(int x) {
        int zoomCount = 1000 * zoom;
        return pixelToTime(x) % zoomCount == 0;
    }

    /**
     * Snaps x down to a whole step from the left padding; with s 16, timeStart 300 and zoom 2, x =
     * left + 40 is 2 steps in and gives (300 + 200) * 2 = 1000.
     */
    public final int pixelToTime(int x) {
        int s = scaleWidth / 10;
        int left = getPaddingLeft();
        int scaleX = (x - left) / s;
        return (timeStart + scaleX * 100) * zoom;
    }

    public final void drawTicks(final Canvas canvas, final int start, final int end) {
        int minorStart = majorTickLength - minorTickLength;
        paint.setColor(tickColor);

        int s = scaleWidth / 10;
        for (int x = start; x < end; x += s) {
            if (isMajorTick(x)) {
                canvas.drawLine(x, 0, x, 0 + majorTickLength, paint);
            } else {
                canvas.drawLine(x, minorStart, x, minorStart + minorTickLength,
                        paint);
            }
        }
    }

    public final void drawBand(Canvas canvas, int left, int top, int right,
                               int bottom) {
        paint.setColor(tickColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public final void drawBar(Canvas canvas, int left, int top, int right, int bottom) {
        paint.setColor(barColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public final void drawBottom(Canvas canvas, int left, int top, int right,
                                 int bottom) {
        paint.setColor(bottomColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public final void drawLabels(Canvas canvas, int left, int top, int right) {
        // Centres a text block textSize high in the bottom strip; the defaults give (42 - 36) / 2
        // + 36 = 39 pixels below its top.
        int textYOffset = (bottomHeight - textSize) / 2 + textSize;
        int textY = top + textYOffset;

        float tmpWidthTotal = 0;
        float[] tmpWidths = new float[32];
        for (int x = left, s = scaleWidth / 10; x < right; x += s) {
            if (isMajorTick(x)) {
                String time = InputRangeUtils.formatTime(pixelToTime(x), -1);
                tmpWidthTotal = 0f;
                for (int k = textPaint.getTextWidths(time, tmpWidths); k >= 0; k--)
                    tmpWidthTotal += tmpWidths[k];
                // The right-edge check runs last, so a label wider than the ruler ends
                // right-aligned even if it then starts before left. E.g. an 80-pixel label on the
                // tick at left is first moved to left - 40, then pulled back to left.
                int leftX = x;
                leftX = leftX - (int) (tmpWidthTotal / 2); // 居中
                if (leftX < left) { // 左端与边界对齐
                    leftX = left;
                }
                if (leftX + tmpWidthTotal > right) { // 右端与边界对齐
                    leftX = (int) (right - tmpWidthTotal);
                }

                canvas.drawText(time, leftX, textY, textPaint);
            }
        }
    }

    /**
     * Only attributes actually set in XML or the style are visited, so an absent one keeps its
     * field initialiser (raw pixels, not dp) and the dpToPx fallbacks given to the getters go
     * unused.
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimeScaleView, defStyleAttr, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.TimeScaleView_tickColor:
                    tickColor = a.getColor(attr, Color.GRAY);
                    break;
                case R.styleable.TimeScaleView_bandHeight:
                    bandHeight = a.getDimensionPixelSize(attr, (int) dpToPx(27));
                    break;
                case R.styleable.TimeScaleView_barColor:
                    barColor = a.getColor(attr, Color.parseColor("#66000000"));
                    break;
                case R.styleable.TimeScaleView_barHeight:
                    barHeight = a.getDimensionPixelSize(attr, (int) dpToPx(15));
                    break;
                case R.styleable.TimeScaleView_majorTickLength:
                    majorTickLength = a.getDimensionPixelSize(attr, (int) dpToPx(30));
                    break;
                case R.styleable.TimeScaleView_minorTickLength:
                    minorTickLength = a.getDimensionPixelSize(attr, (int) dpToPx(15));
                    break;
                case R.styleable.TimeScaleView_scaleWidth:
                    scaleWidth = a.getDimensionPixelSize(attr, (int) dpToPx(162));
                    break;
                case R.styleable.TimeScaleView_bottomColor:
                    bottomColor = a.getColor(attr, Color.parseColor("#272727"));
                    break;
                case R.styleable.TimeScaleView_bottomHeight:
                    bottomHeight = a.getDimensionPixelSize(attr, (int) dpToPx(42));
                    break;
                case R.styleable.TimeScaleView_textColor:
                    textColor = a.getColor(attr, Color.GRAY);
                    break;
                case R.styleable.TimeScaleView_textSize:
                    textSize = a.getDimensionPixelSize(attr, (int) dpToPx(36));
                    break;
                case R.styleable.TimeScaleView_zoom:
                    zoom = a.getInteger(attr, 1);
                    break;
                case R.styleable.TimeScaleView_maxZoom:
                    maxZoom = a.getInteger(attr, 5);
                    break;
                case R.styleable.TimeScaleView_minZoom:
                    minZoom = a.getInteger(attr, 1);
                    break;
                default:
                    break;
            }
        }
        a.recycle();


        // The paints must be built after the attributes are read, because textPaint takes textSize
        // and textColor here; later changes to those fields do not reach it.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx(1));


        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        final int[] outLocation = new int[2];
        getLocationOnScreen(outLocation);

        // we have an offset x
        final int offsetX = outLocation[0] + getPaddingLeft();
    }

    public boolean isMinZoom() {
        return zoom <= minZoom;
    }

    public boolean isMaxZoom() {
        return zoom >= maxZoom;
    }

    public int getZoom() {
        return zoom;
    }

    public TimeScaleView setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Clamps to minZoom..maxZoom, e.g. zoom 4 plus 3 with maxZoom 5 gives 5. It neither redraws
     * nor notifies, so callers follow it with notifyChanged or invalidate.
     */
    public TimeScaleView zoomBy(int delta) {
        zoom += delta;
        if (zoom < minZoom)
            zoom = minZoom;
        if (zoom > maxZoom)
            zoom = maxZoom;
        return this;
    }

    public int getTimeStart() {
        return timeStart;
    }

    /**
     * Integer arithmetic: scaleWidth 162 at zoom 2 gives 16200 / 1000 = 16, then 16 / 2 = 8.
     */
    public int getUnitWidth() {
        return (int) (scaleWidth * 100 / 1000 / zoom);
    }

    /**
     * Redraws first, then passes the unzoomed timeStart and getUnitWidth() to the listener if one
     * is set.
     */
    public void notifyChanged() {
        invalidate();
        if (listener != null)
            listener.onTimeChanged(timeStart, getUnitWidth());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move both use raw screen X, so drag distance is measured on the screen wherever
        // the view sits.
        int x = (int) event.getRawX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginDrag(x);
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(x);
                break;
            // A release away from the down position is consumed without reaching super, so super's
            // click handling is skipped; a release at the exact start X goes on to super.
            case MotionEvent.ACTION_UP:
                if (hasMoved(x))
                    return true;
                break;
        }
        return super.onTouchEvent(event);
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(int timeStart, int unitWidth);
    }
}
