package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.center.command.ByteLengthInputFilter;
import app.center.command.UnderlineInputFilter;
import com.blankj.utilcode.util.KeyboardUtils;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;

public class EditTextDialog extends Dialog implements View.OnClickListener {

    public Button negativeButton;
    public Button positiveButton;
    public TextView titleView;
    public ClearEditText editText;
    public String title;
    public String inputText;
    public int maxLength = 1024;
    public int filterLimit = 1024;
    public int inputType = -1;
    public int maxLines = 1;
    public String digits = null;
    public String hint;
    public String helper;
    public String positiveText = null;
    public String negativeText = null;
    public OnEditActionListener actionListener;
    public OnHelperClickListener helperListener;
    public TextView helperView;
    public View bottomView;
    public Object callbackTag;

    public interface OnHelperClickListener {
        void onHelperClick(Object callbackTag);
    }

    public EditTextDialog(Context context) {
        super(context, R.style.CommonEditTextDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_edittext);
        // Back and outside taps are ignored; only the buttons close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        bindViews();
        applyConfig();
        bindListeners();
    }

    public final void bindListeners() {
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        helperView.setOnClickListener(this);
    }

    public String getInputText() {
        // This reads the live field and stores it, so a later show() puts the typed text back.
        inputText = editText.getText().toString();
        return inputText;
    }

    public final void bindViews() {
        negativeButton = findViewById(R.id.negative);
        positiveButton = findViewById(R.id.positive);
        titleView = findViewById(R.id.title);
        editText = findViewById(R.id.content);
        bottomView = findViewById(R.id.view_bottom);
        helperView = findViewById(R.id.helper);
    }

    public final void applyConfig() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(inputText)) editText.setText(inputText);
        if (!TextUtils.isEmpty(hint)) editText.setHint(hint);
        // -1 keeps the input type declared in the layout.
        if (inputType != -1) editText.setInputType(inputType);
        // This runs after the input type because setInputType installs its own key listener, which
        // would otherwise replace the digit restriction.
        if (!TextUtils.isEmpty(digits)) {
            editText.setKeyListener(DigitsKeyListener.getInstance(digits));
        }
        // The character LengthFilter is added only when filterLimit is below maxLength. With the
        // defaults (1024, 1024) only the underline and byte-length filters apply, while
        // setFilterLimit(6) adds LengthFilter(1024). setFilters replaces any filters set in the
        // layout.
        if (filterLimit >= maxLength) {
            editText.setFilters(new InputFilter[]{new UnderlineInputFilter(), new ByteLengthInputFilter(filterLimit)});
        } else {
            editText.setFilters(new InputFilter[]{new UnderlineInputFilter(), new ByteLengthInputFilter(filterLimit), new InputFilter.LengthFilter(maxLength)});
        }
        // Any maxLines of 1 or less, including 0 or negatives, gives a single-line field. For
        // example, 3 allows up to three lines.
        editText.setSingleLine(maxLines <= 1);
        editText.setMaxLines(maxLines > 1 ? maxLines : 1);
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        }
        // The cast assumes the bottom view's parent uses margin layout params. When the helper is
        // shown it supplies the gap, so the top margin is cleared. Otherwise dp_19 is added.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
        if (!TextUtils.isEmpty(helper)) {
            helperView.setVisibility(View.VISIBLE);
            helperView.setText(helper);
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            helperView.setVisibility(View.GONE);
            layoutParams.setMargins(0, getContext().getResources().getDimensionPixelSize(R.dimen.dp_19), 0, 0);
        }
        bottomView.setLayoutParams(layoutParams);
    }

    public EditTextDialog setActionListener(OnEditActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public EditTextDialog setInputText(String inputText) {
        this.inputText = inputText;
        return this;
    }

    public EditTextDialog setDigits(String digits) {
        this.digits = digits;
        return this;
    }

    public EditTextDialog setHelper(String helper, Object callbackTag, OnHelperClickListener onHelperClickListener) {
        this.helperListener = onHelperClickListener;
        this.helper = helper;
        this.callbackTag = callbackTag;
        return this;
    }

    public EditTextDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public EditTextDialog setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public EditTextDialog setFilterLimit(int filterLimit) {
        this.filterLimit = filterLimit;
        return this;
    }

    public EditTextDialog setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public EditTextDialog setPositiveText(String ok) {
        positiveText = ok;
        return this;
    }

    public EditTextDialog setDialogTitle(String title) {
        this.title = title;
        return this;
    }

    public interface OnEditActionListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    @Override
    public void onClick(View v) {
        // Without an action listener, either button just dismisses. With one, dismissing is left
        // to the listener. The text is stored before the callback runs.
        if (v.getId() == positiveButton.getId()) {
            inputText = editText.getText().toString();
            if (actionListener != null) {
                actionListener.onPositiveClick();
            } else {
                dismiss();
            }
        } else if (v.getId() == negativeButton.getId()) {
            if (actionListener != null) {
                actionListener.onNegativeClick();
            } else {
                dismiss();
            }
        } else if (v.getId() == helperView.getId()) {
            if (helperListener != null) {
                helperListener.onHelperClick(callbackTag);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Config runs after super.show() since the views are bound in the onCreate that the first
        // show triggers. It also reapplies setters changed between shows.
        applyConfig();
        editText.requestFocus();
        KeyboardUtils.showSoftInput();
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden while the edit view is still attached to the window.
        KeyboardUtils.hideSoftInput(editText);
        super.dismiss();
    }

}
