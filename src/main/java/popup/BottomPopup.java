/*
 * Wraps one PopupWindow built from the settings collected in BottomPopupBuilder, shown below an
 * anchor view or at a gravity position. The builder only stores values. build hands them to the
 * private constructor, which copies them into a new PopupWindow, so later builder changes don't
 * reach a built popup and each build call makes a fresh window.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 弹出窗口，由 {@link BottomPopupBuilder} 创建，可显示在控件下方或屏幕底部
 */
public class BottomPopup {

    private final Context context;
    private final PopupWindow popupWindow;

    private BottomPopup(BottomPopupBuilder builder) {
        context = builder.context;
        popupWindow = new PopupWindow(builder.context);
        popupWindow.setContentView(builder.view);
        popupWindow.setWidth(builder.width);
        popupWindow.setHeight(builder.height);
        popupWindow.setFocusable(builder.focusable);
        popupWindow.setOutsideTouchable(builder.outsideTouchable);
        // 透明背景，使不获取焦点的弹窗也能在点击外部时关闭
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // -1 is the builder's default and leaves PopupWindow's own animation style in place.
        if (builder.animationStyle != -1)
            popupWindow.setAnimationStyle(builder.animationStyle);
    }

    /**
     * Exposes the underlying window for settings the builder lacks, such as a dismiss listener.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * 显示在控件下方
     */
    public BottomPopup showAsDropDown(View anchor, int xoff, int yoff) {
        popupWindow.showAsDropDown(anchor, xoff, yoff);
        return this;
    }

    /**
     * 显示在指定位置；parent未附加到窗口时(如弹窗自身的内容)使用Activity的根视图
     */
    public BottomPopup showAtLocation(View parent, int gravity, int x, int y) {
        // A view with no window token can't host the popup. When the context is an Activity, its
        // decor view is used instead; otherwise parent is passed on unchanged.
        if (parent.getWindowToken() == null && context instanceof Activity)
            parent = ((Activity) context).getWindow().getDecorView();
        popupWindow.showAtLocation(parent, gravity, x, y);
        return this;
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public static class BottomPopupBuilder {
        private final Context context;
        private View view;
        /**
         * Defaults are not focusable, not dismissed by outside touches, and sized to wrap the
         * content view.
         */
        private boolean focusable = false;
        private boolean outsideTouchable = false;
        private int animationStyle = -1;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public BottomPopupBuilder(Context context) {
            this.context = context;
        }

        public BottomPopupBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public BottomPopupBuilder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public BottomPopupBuilder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public BottomPopupBuilder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public BottomPopupBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public BottomPopup build() {
            return new BottomPopup(this);
        }
    }
}
