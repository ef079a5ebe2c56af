/*
 * Shows a floating alert that back and outside taps cannot close, with an optional title, icon,
 * plain or spannable message, and up to two buttons. Callers configure it through chained setters
 * that only store values in public fields. refreshViews copies those fields onto the views once
 * during onCreate and again after every show, so settings changed between shows take effect.
 * Button taps go through setupListeners to buttonListener, which by default only dismisses the
 * dialog; a replacement listener must dismiss it itself.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;

public class CommonDialog extends Dialog {
    public Button negativeButton;
    public Button positiveButton;
    public TextView titleView;
    public TextView messageView;
    public View dividerView;
    public ImageView iconView;
    public String title;
    public String message;
    public SpannableStringBuilder spannableMessage = null;
    public String positiveText = null;
    public String negativeText = null;
    /**
     * -1 means no icon: refreshViews hides the image view instead of loading a resource.
     */
    public int iconRes = -1;
    /**
     * -1 leaves the message view's own line limit untouched.
     */
    public int maxLines = -1;
    public OnButtonClickListener buttonListener;
    /**
     * Hides only the negative button and the divider; the positive button stays visible either
     * way.
     */
    public boolean hideButtons = false;

    /**
     * 是否隐藏按钮
     *
     * @param hideButtons 隐藏按钮
     */
    public CommonDialog setHideButtons(boolean hideButtons) {
        this.hideButtons = hideButtons;
        return this;
    }

    /**
     * 确定/取消监听回调
     */
    public interface OnButtonClickListener {
        /** 点击确定 */
        void onPositiveClick();

        /** 点击取消 */
        void onNegativeClick();
    }

    public CommonDialog setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public CommonDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
        // Both default callbacks dismiss. setButtonListener replaces this object entirely, so a
        // custom listener that never calls dismiss leaves the dialog open, since back and outside
        // taps are disabled.
        buttonListener = new OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                CommonDialog.super.dismiss();
            }

            @Override
            public void onNegativeClick() {
                CommonDialog.super.dismiss();
            }
        };
    }

    public String getPositiveText() {
        return positiveText;
    }

    public CommonDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public CommonDialog setNegativeText(String text) {
        negativeText = text;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // With back and outside taps disabled, the two buttons are the only way out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // bindViews must run first, because refreshViews and setupListeners dereference the view
        // fields it fills.
        bindViews();
        refreshViews();
        setupListeners();
    }

    public final void setupListeners() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check makes setButtonListener(null) turn both buttons into no-ops.
                if (buttonListener != null) {
                    buttonListener.onPositiveClick();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onNegativeClick();
                }
            }
        });
    }

    public final void bindViews() {
        negativeButton = findViewById(R.id.negative);
        positiveButton = findViewById(R.id.positive);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        iconView = findViewById(R.id.image);
        dividerView = findViewById(R.id.column_line);
    }

    public final void refreshViews() {

        // An empty or null title uses GONE, so the title takes no space at all.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // A non-empty plain message wins over spannableMessage. If both are empty, the view keeps
        // whatever text it already had.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        } else if (spannableMessage != null) {
            messageView.setText(spannableMessage);
            // LinkMovementMethod is what makes ClickableSpan ranges in the spannable respond to
            // taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (maxLines != -1) {
            messageView.setMaxLines(maxLines);
        }
        // Empty button text leaves the label defined in the layout.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        }

        if (iconRes != -1) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        if (hideButtons) {
            dividerView.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    public CommonDialog setSpannableMessage(SpannableStringBuilder spannableMessage) {
        this.spannableMessage = spannableMessage;
        return this;
    }

    public CommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CommonDialog setButtonListener(OnButtonClickListener l) {
        buttonListener = l;
        return this;
    }

    public CommonDialog setPositiveText(String ok) {
        positiveText = ok;
        return this;
    }

    public CommonDialog setDialogTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void show() {
        // The first super.show runs onCreate, so the views are bound before this refresh. On later
        // calls the refresh applies setter changes made while the dialog was hidden.
        super.show();
        refreshViews();
    }
}
