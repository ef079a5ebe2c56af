/*
 * Text field with a small gray downward chevron in its right compound drawable slot, where touches
 * become dropdown clicks. init sizes and installs the arrow. onTouchEvent checks each touch's x
 * against the arrow's left edge and either swallows the touch, reporting a release to
 * dropdownListener, or passes it on to normal editing.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 带下拉箭头的输入框，点击箭头时通知 {@link OnDropdownClickListener}
 */
public class DropdownEditText extends AppCompatEditText {

    public interface OnDropdownClickListener {
        /**
         * @return 是否已处理
         */
        boolean onDropdownClick();
    }

    public Drawable arrowDrawable;
    public OnDropdownClickListener dropdownListener;

    public DropdownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The arrow side is 1.1 times the text size, e.g. 40px text gives 44px. Bounds are set
        // first because setCompoundDrawables uses them as given, and the other three slots keep
        // their drawables.
        int size = (int) (getTextSize() * 1.1f);
        arrowDrawable = new ArrowDrawable();
        arrowDrawable.setBounds(0, 0, size, size);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], arrowDrawable, drawables[3]);
    }

    public void setOnClickListener(OnDropdownClickListener listener) {
        this.dropdownListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // E.g. width 600, right padding 20 and a 44px arrow give 536. Every touch at or right of
        // that edge is consumed, so it never places the cursor, and the listener hears only
        // ACTION_UP.
        int iconLeft = getWidth() - getPaddingRight() - arrowDrawable.getBounds().width();
        if (event.getX() >= iconLeft) {
            if (event.getAction() == MotionEvent.ACTION_UP && dropdownListener != null)
                dropdownListener.onDropdownClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 下拉箭头图标
     */
    private static class ArrowDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float w = b.width() * 0.25f;
            float h = b.height() * 0.14f;

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(b.width() * 0.08f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The path is reset on each draw so earlier segments don't pile up. The chevron runs
            // from upper left down to the centre and back up, e.g. 44px bounds give half-width 11,
            // half-height about 6.2 and a stroke of about 3.5.
            path.reset();
            path.moveTo(cx - w, cy - h);
            path.lineTo(cx, cy + h);
            path.lineTo(cx + w, cy - h);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
