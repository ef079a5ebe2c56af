// Stand-in for top.defaults.colorpicker.ColorPickerView of the colour picker library (com.github.duanhong169:colorpicker), which is not served: a hue/saturation wheel with a brightness bar below it.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    private static final int TARGET_NONE = 0;
    private static final int TARGET_WHEEL = 1;
    private static final int TARGET_BAR = 2;

    private final List<ColorObserver> observers = new ArrayList<>();
    private final float[] hsv = new float[]{0f, 0f, 1f};
    private int color = Color.WHITE;

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    private float centerX;
    private float centerY;
    private float radius;
    private float thumbRadius;
    private int touchTarget = TARGET_NONE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.WHITE);
    }

    public void subscribe(ColorObserver observer) {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public int getColor() {
        return color;
    }

    /**
     * Sets the colour without a user gesture and notifies (color, false, true).
     */
    public void setInitialColor(int color) {
        this.color = color;
        Color.colorToHSV(color, hsv);
        invalidate();
        notifyObservers(false, true);
    }

    private void notifyObservers(boolean fromUser, boolean shouldPropagate) {
        for (ColorObserver observer : new ArrayList<>(observers))
            observer.onColor(color, fromUser, shouldPropagate);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = (int) (240 * getResources().getDisplayMetrics().density);
        // the wheel is square, the brightness bar takes a fifth of the width below it
        int height = resolveSize(width + width / 5, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float right = w - getPaddingRight();
        float top = getPaddingTop();
        float bottom = h - getPaddingBottom();
        float barHeight = Math.max(1f, (right - left) / 10f);
        float gap = barHeight;
        float diameter = Math.max(0f, Math.min(right - left, bottom - top - barHeight - gap));

        thumbRadius = Math.max(4f, barHeight / 2f);
        radius = Math.max(0f, diameter / 2f - thumbRadius);
        centerX = (left + right) / 2f;
        centerY = top + diameter / 2f;
        barRect.set(left + thumbRadius, top + diameter + gap, right - thumbRadius, top + diameter + gap + barHeight);
        thumbPaint.setStrokeWidth(Math.max(2f, thumbRadius / 3f));

        if (radius > 0) {
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++)
                hues[i] = Color.HSVToColor(new float[]{(i * 60) % 360, 1f, 1f});
            Shader sweep = new SweepGradient(centerX, centerY, hues, null);
            Shader radial = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
            wheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0)
            return;

        // wheel, darkened by the brightness
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        shadePaint.setColor(Color.argb(Math.round((1f - hsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(centerX, centerY, radius, shadePaint);

        double angle = Math.toRadians(hsv[0]);
        float r = hsv[1] * radius;
        canvas.drawCircle(centerX + (float) (r * Math.cos(angle)), centerY + (float) (r * Math.sin(angle)), thumbRadius, thumbPaint);

        // brightness bar: black to the full-brightness colour
        int bright = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
        barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0, Color.BLACK, bright, Shader.TileMode.CLAMP));
        float corner = barRect.height() / 2f;
        canvas.drawRoundRect(barRect, corner, corner, barPaint);
        canvas.drawCircle(barRect.left + hsv[2] * barRect.width(), barRect.centerY(), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.hypot(x - centerX, y - centerY) <= radius + thumbRadius)
                    touchTarget = TARGET_WHEEL;
                else if (y >= barRect.top - thumbRadius && y <= barRect.bottom + thumbRadius)
                    touchTarget = TARGET_BAR;
                else
                    touchTarget = TARGET_NONE;
                if (touchTarget == TARGET_NONE)
                    return false;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                updateFromTouch(x, y);
                notifyObservers(true, false);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchTarget == TARGET_NONE)
                    return false;
                updateFromTouch(x, y);
                notifyObservers(true, false);
                return true;
            case MotionEvent.ACTION_UP:
                if (touchTarget == TARGET_NONE)
                    return false;
                updateFromTouch(x, y);
                touchTarget = TARGET_NONE;
                notifyObservers(true, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchTarget = TARGET_NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateFromTouch(float x, float y) {
        if (touchTarget == TARGET_WHEEL) {
            float dx = x - centerX;
            float dy = y - centerY;
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (hue < 0)
                hue += 360f;
            hsv[0] = hue;
            hsv[1] = radius > 0 ? Math.min(1f, (float) Math.hypot(dx, dy) / radius) : 0f;
        } else if (touchTarget == TARGET_BAR) {
            float v = barRect.width() > 0 ? (x - barRect.left) / barRect.width() : 1f;
            hsv[2] = Math.max(0f, Math.min(1f, v));
        }
        color = Color.HSVToColor(hsv);
        invalidate();
    }
}
