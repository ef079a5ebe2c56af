/*
 * Shows a non-cancellable list of checkable choices with an optional confirm button, and reports
 * the checked entries through listeners. Callers set items, title and listeners through the
 * chained setters and then call show(). On the first call, show() runs onCreate, which finds the
 * views, fills them through refresh() and hooks up the buttons; show() then refreshes again so
 * that later field changes are applied. The adapter writes each checkbox state straight into the
 * shared ChoiceItem2 objects, and confirm() collects those flags. With hidePositive set, which is
 * the default, checking any item confirms at once, giving a one-tap selection.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.myzm.marshmallow_home.R;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义弹窗
 */
public class ChoiceDialog2 extends Dialog {
    public String title;
    public String subtitle;
    public TextView titleView;
    public TextView subtitleView;
    public String positiveText = null;
    public String negativeText = null;
    /**
     * Defaults to true, which hides the confirm button and its divider and makes each check in the
     * list confirm immediately through the adapter.
     */
    public boolean hidePositive = true;
    public Button positiveButton;
    public Button negativeButton;
    public RecyclerView recyclerView;
    /**
     * Shared with the adapter, which changes each item's checked flag in place; refresh() hands it
     * to a new adapter and confirm() iterates it.
     */
    public List<ChoiceItem2> choiceItems;
    /**
     * When this is set, confirming does not dismiss the dialog, so the listener has to close it
     * itself.
     */
    public ConfirmListener confirmListener = null;
    /**
     * Follows the same rule as confirmListener: a set listener replaces the default dismiss().
     */
    public CancelListener cancelListener = null;
    public View divider;

    public ChoiceDialog2(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    private void onPositiveClick(View view) {
        this.confirm();
    }

    private void onNegativeClick(View view) {
        this.cancelChoice();
    }

    /**
     * Relies on initViews() having run, since the button fields are null until then.
     */
    public final void bindClicks() {
        positiveButton.setOnClickListener(this::onPositiveClick);
        negativeButton.setOnClickListener(this::onNegativeClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_choice);
        setCanceledOnTouchOutside(false);
        // Back presses and outside touches are ignored, so the dialog closes only through the
        // buttons or a listener.
        setCancelable(false);
        // Views must be looked up before refresh() writes into them and before click listeners are
        // attached to them.
        initViews();
        refresh();
        bindClicks();
    }

    public final void initViews() {
        negativeButton = (Button) findViewById(R.id.negative);
        positiveButton = (Button) findViewById(R.id.positive);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        divider = findViewById(R.id.column_line);
    }

    public final void cancelChoice() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    /**
     * Builds a new list of the items whose checked flag is true, in list order; when nothing is
     * checked the listener receives an empty list.
     */
    public final void confirm() {
        List<ChoiceItem2> checked = new ArrayList<>();
        for (ChoiceItem2 item : choiceItems) {
            if (item.checked) {
                checked.add(item);
            }
        }

        if (confirmListener != null) {
            confirmListener.onConfirm(checked);
        } else {
            dismiss();
        }
    }

    /**
     * Re-applies every field to the views. An empty or null title or subtitle hides its view, a
     * fresh adapter is built over choiceItems in a single-column grid, and button labels change
     * only when non-empty text is given, so otherwise the layout's labels stay.
     */
    public final void refresh() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        ChoiceAdapter choiceAdapter = new ChoiceAdapter(R.layout.item_choice_dialog,choiceItems);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),1));
        recyclerView.setAdapter(choiceAdapter);

        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        }
        if (hidePositive) {
            divider.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * super.show() creates the dialog on the first call, so refresh() then runs on views that
     * exist; on later calls it picks up any fields changed since.
     */
    @Override
    public void show() {
        super.show();
        this.refresh();
    }

    public ChoiceDialog2 setItems(List<ChoiceItem2> items) {
        this.choiceItems = items;
        return this;
    }

    public ChoiceDialog2 setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ChoiceDialog2 setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public ChoiceDialog2 setTitle(String title) {
        this.title = title;
        return this;
    }

    public interface ConfirmListener {
        /**
         * 确认回调
         */
        void onConfirm(List<ChoiceItem2> checkedItems);
    }
    public interface CancelListener {
        /**
         * 取消回调
         */
        void onCancel();
    }

    /**
     * Mutable choice entry: the adapter updates checked in place, and enabled controls whether its
     * checkbox can be toggled.
     */
    public static class ChoiceItem2 {
        public String text;
        public int id;
        public boolean checked;
        public boolean enabled;

        public String getText() {
            return text;
        }

        public int getId() {
            return id;
        }

        public ChoiceItem2(int id, String text, boolean enabled, boolean checked) {
            this.enabled = enabled;
            this.id = id;
            this.text = text;
            this.checked = checked;
        }
    }

    public class ChoiceAdapter extends BaseQuickAdapter<ChoiceItem2, BaseViewHolder> {
        public ChoiceAdapter(int layoutId, List<ChoiceItem2> data) {
            super(layoutId,data);
        }

        /**
         * Stores the new state on the item; only a check, not an uncheck, made while the confirm
         * button is hidden triggers confirm().
         */
        private void onItemChecked(ChoiceItem2 item, CompoundButton buttonView, boolean isChecked) {
            item.checked = isChecked;
            if (getHidePositive(ChoiceDialog2.this) && isChecked) {
                confirmSelection(ChoiceDialog2.this);
            }
        }

        @Override
        public void convert(BaseViewHolder helper, ChoiceItem2 item) {
            CheckBox tvName = helper.findView(R.id.tv_name);
            // Clearing the old listener first keeps the setChecked call below from firing
            // onItemChecked for the previous item of a recycled view.
            tvName.setOnCheckedChangeListener(null);

            tvName.setText(item.getText());
            tvName.setEnabled(item.enabled);
            tvName.setChecked(item.checked);
            tvName.setOnCheckedChangeListener((buttonView, isChecked) -> onItemChecked(item, buttonView, isChecked));
            // Hides the bottom divider view for the last row only.
            helper.setGone(R.id.view_bottom,getItemPosition(item) == getItemCount() - 1);
        }
    }

    /**
     * The inner adapter uses these static helpers to reach the outer dialog's state and its
     * confirm().
     */
    public static boolean getHidePositive(ChoiceDialog2 c) {
        return c.hidePositive;
    }

    public static void confirmSelection(ChoiceDialog2 c) {
        c.confirm();
    }
}
