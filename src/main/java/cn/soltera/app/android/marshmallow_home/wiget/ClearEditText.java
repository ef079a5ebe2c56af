/*
 * An edit text that shows a drawn clear icon as its right compound drawable while it has focus and
 * non-empty text; releasing a touch on the icon area empties it. Visibility is recomputed on every
 * text change and focus change through updateClearIcon. That method replaces the drawables only
 * when the right slot actually differs, and it keeps the left, top and bottom drawables. Touch
 * handling first checks that the right slot holds this icon, so taps in that area behave normally
 * while it is hidden.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 带清除按钮的输入框：获得焦点且有内容时在右侧显示清除按钮，点击清空内容
 */
public class ClearEditText extends AppCompatEditText {

    public Drawable clearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The icon is 10% larger than the text size in pixels, so 40 px text gives 44 px square
        // bounds. Bounds must be set because setCompoundDrawables draws with the drawable's own
        // bounds.
        int size = (int) (getTextSize() * 1.1f);
        clearDrawable = new ClearDrawable();
        clearDrawable.setBounds(0, 0, size, size);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    public final void updateClearIcon() {
        // Guards calls made before init has created the drawable.
        if (clearDrawable == null)
            return;

        boolean visible = hasFocus() && getText() != null && getText().length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = visible ? clearDrawable : null;
        // Comparing by reference avoids resetting the drawables on every keystroke when visibility
        // has not changed.
        if (drawables[2] != right)
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] == clearDrawable && clearDrawable != null) {
            // The hit area runs from the icon's left edge to the view's right edge, padding
            // included. For example, width 600, right padding 20 and icon 44 give iconLeft 536, so
            // any x of 536 or more counts.
            int iconLeft = getWidth() - getPaddingRight() - clearDrawable.getBounds().width();
            if (event.getX() >= iconLeft) {
                // Down and move events in the area are consumed too, so the text clears only on
                // release and the touch never reaches the normal edit handling.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 清除按钮图标：灰色圆形中的白色叉号
     */
    private static class ClearDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // The radius is half the smaller side. The circle uses 80% of it, the cross arms 32%
            // and the stroke 14%. For 44 px bounds, r = 22, giving circle 17.6, arm offset about
            // 7.04 and stroke about 3.08.
            float r = Math.min(b.width(), b.height()) / 2f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#BDBDBD"));
            canvas.drawCircle(cx, cy, r * 0.8f, paint);

            float d = r * 0.32f;
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(r * 0.14f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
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
            // Reported as translucent because the corners outside the circle are left transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
