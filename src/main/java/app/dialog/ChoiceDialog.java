/*
 * Bottom-sheet list dialog that lets the user check one or several ChoiceItem entries and hands
 * back the checked ones. The caller sets items and options through the chained setters before
 * showing it. refreshList applies the texts, builds or redraws the RecyclerView adapter and
 * scrolls to the first checked item. Item taps flip the checked flag on the items the adapter
 * holds, and notifyConfirm reads the flags from items to build its result. OK and cancel go to the
 * listeners, or dismiss the dialog when none is set.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import com.blankj.utilcode.util.ColorUtils;

public class ChoiceDialog extends Dialog {
    public TextView cancelView;
    public TextView okView;
    public TextView titleView;
    public RecyclerView recyclerView;

    public String title;
    /**
     * Null or empty texts leave the layout's default wording, because refreshList overrides only
     * non-empty values.
     */
    public String okText = null;
    public String cancelText = null;
    /**
     * With singleChoice true, checking an item unchecks every other item. allowEmpty decides
     * whether OK may confirm with nothing checked.
     */
    public boolean singleChoice = true;
    public boolean allowEmpty = false;
    /**
     * Must be set before the dialog is shown, since refreshList, scrollToSelected and
     * notifyConfirm iterate it without a null check.
     */
    public List<ChoiceItem> items;

    public ConfirmListener confirmListener = null;
    public CancelListener cancelListener = null;

    public interface ConfirmListener {
        void onConfirm(List<ChoiceItem> selected);
    }

    public interface CancelListener {
        void onCancel();
    }

    public final void bindClicks() {
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyConfirm();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        // Tapping the title scrolls the list back to the first checked item.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToSelected();
            }
        });
    }

    public final void setupViews() {
        Window contentWindow = getWindow();
        contentWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attrs = contentWindow.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        contentWindow.setAttributes(attrs);
        contentWindow.setWindowAnimations(R.style.bottom_pop_anim);

        cancelView = findViewById(R.id.tv_cancel);
        okView = findViewById(R.id.tv_ok);
        titleView = findViewById(R.id.tv_title);

        recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(lm);
    }

    public final void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    public final void notifyConfirm() {
        List<ChoiceItem> selected = new ArrayList<>();
        for (ChoiceItem item : items) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        // With nothing checked and allowEmpty false, the tap is ignored and the dialog stays open,
        // with no listener call and no dismiss.
        if (selected.size() == 0 && !allowEmpty) {
            return;
        }
        // The list passed on holds the checked items in list order; for example, items A, B and C
        // with A and C checked yield [A, C].
        if (confirmListener != null) {
            confirmListener.onConfirm(selected);
        } else {
            dismiss();
        }
    }

    public ChoiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public ChoiceDialog setItems(List<ChoiceItem> items) {
        this.items = items;
        return this;
    }

    public ChoiceDialog setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
        return this;
    }

    public ChoiceDialog setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    public ChoiceDialog setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public ChoiceDialog setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public ChoiceDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public ChoiceDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_choice);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setupViews();
        // refreshList runs here and again from show after super.show, so on the first display the
        // adapter is built once and then only redrawn.
        refreshList();
        bindClicks();
    }

    @Override
    public void show() {
        super.show();
        refreshList();
    }

    public final void refreshList() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (!TextUtils.isEmpty(okText)) {
            okView.setText(okText);
        }

        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        // The adapter is created on the first call and bound to the list given at that time; later
        // calls only redraw it.
        ChoiceAdapter adapter = (ChoiceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new ChoiceAdapter(R.layout.item_bottom_choice, items);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                    ChoiceItem item = (ChoiceItem) adapter.getItem(position);
                    new StringBuilder().append("onItemClick:").append(item.getText());

                    // Single-choice example: A is checked and the user taps B. B flips on,
                    // clearChecked unchecks A and B, and then B is checked again, leaving only B.
                    // Tapping the checked item unchecks it and leaves nothing checked.
                    item.setChecked(!item.isChecked());
                    // In single choice mode a newly checked item clears all others
                    if (singleChoice) {
                        if (item.isChecked()) {
                            ChoiceItem.clearChecked(items);
                            item.setChecked(true);
                        }
                    }
                    // A full redraw is needed because the single-choice path can change rows other
                    // than the tapped one.
                    adapter.notifyDataSetChanged();
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        scrollToSelected();
    }

    public final void scrollToSelected() {
        // Scrolls to the first checked item only; when no item is checked, the list does not move.
        for (int i = 0; i < items.size(); i++) {
            ChoiceItem item = items.get(i);
            if (item.isChecked()) {
                recyclerView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Draws each row from its ChoiceItem: checked rows get the accent text color and a visible
     * check mark, and the others get the normal color and a hidden mark.
     */
    public class ChoiceAdapter extends BaseQuickAdapter<ChoiceItem, BaseViewHolder> {
        public ChoiceAdapter(int layoutResId, List<ChoiceItem> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, ChoiceItem item) {
            TextView nameView = helper.findView(R.id.tv_name);
            nameView.setText(item.getText());
            if (item.isChecked()) {
                nameView.setTextColor(ColorUtils.getColor(R.color.colorAccent));
            } else {
                nameView.setTextColor(ColorUtils.getColor(R.color.textColorNormal));
            }
            helper.setVisible(R.id.iv_checked, item.isChecked());
        }
    }
}
