/*
 * Shows a floating dialog that lists ChoiceItem options vertically, lets the user mark one, and
 * hands the marked items to a listener when the positive button is pressed. Callers set
 * choiceItems and the listener with the chained setters before showing it. onCreate finds the
 * button, builds the list and binds the click. Each show() builds the adapter again over the
 * current choiceItems. Selection lives only in the checked flag of the shared ChoiceItem objects,
 * which tapping changes and submitSelection reads.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.blankj.utilcode.util.ColorUtils;

/**
 * 窗帘选择对话框
 */
public class CurtainChoiceDialog extends Dialog {

    /**
     * Receives the checked items on confirm; while null, confirming only dismisses the dialog.
     */
    public ChoiceSelectedListener choiceListener = null;

    /**
     * 选项定义
     */
    public List<ChoiceItem> choiceItems;

    /**
     * 确定按钮
     */
    public TextView positiveButton;

    public interface ChoiceSelectedListener {
        void onChoiceSelected(List<ChoiceItem> selectedItems);
    }

    public CurtainChoiceDialog(final Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public final void bindListeners() {
        positiveButton.setOnClickListener(v -> submitSelection());
    }

    public final void findPositiveButton() {
        positiveButton = findViewById(R.id.positive);
    }

    /**
     * Collects the checked items in list order; e.g. three items with only the second checked give
     * a one-element list.
     */
    public final void submitSelection() {
        List<ChoiceItem> checkedItems = new ArrayList<>();
        for (ChoiceItem item : choiceItems) {
            if (item.isChecked()) {
                checkedItems.add(item);
            }
        }

        // With nothing checked the tap is ignored: no callback, and the dialog stays open.
        if (checkedItems.size() == 0) {
            return;
        }

        // A set listener takes over closing, since the dialog is not dismissed on this branch.
        if (choiceListener != null) {
            choiceListener.onChoiceSelected(checkedItems);
        } else {
            dismiss();
        }
    }

    public final void initRecycler() {
        final ChoiceAdapter adapter = new ChoiceAdapter(R.layout.item_curtain_choice, choiceItems);
        adapter.setOnItemClickListener((b, view, position) -> {
            ChoiceItem item = (ChoiceItem) adapter.getItem(position);
            item.getText();
            // 单选：先清除所有选中状态
            ChoiceItem.clearChecked(choiceItems);
            // Marks the tapped item after the clear, then redraws every row so the old highlight
            // disappears.
            item.setChecked(true);
            adapter.notifyDataSetChanged();
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    public class ChoiceAdapter extends BaseQuickAdapter<ChoiceItem, BaseViewHolder> {

        public ChoiceAdapter(int layoutResId, List<ChoiceItem> data) {
            super(layoutResId, data);
        }

        /**
         * Both branches set both text color and background, because recycled rows would otherwise
         * keep the look of the item they showed before.
         */
        @Override
        public void convert(BaseViewHolder helper, ChoiceItem item) {
            TextView title = helper.findView(R.id.tv_name);
            title.setText(item.getText());
            boolean choice = item.isChecked();
            if (choice) {
                title.setTextColor(ColorUtils.getColor(R.color.textColorPrimary));
                title.setBackgroundResource(R.drawable.shape_button_accent_10dp);
            } else {
                title.setTextColor(ColorUtils.getColor(R.color.textColorNormal));
                title.setBackgroundResource(R.drawable.shape_button_normal_10dp);
            }
        }
    }

    public CurtainChoiceDialog setChoiceItems(List<ChoiceItem> items) {
        this.choiceItems = items;
        return this;
    }

    public CurtainChoiceDialog setChoiceListener(ChoiceSelectedListener listener) {
        this.choiceListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_curtain_choice);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 找出找要显示/隐藏的元素
        findPositiveButton();
        // 初始化选项列表
        initRecycler();
        // 绑定事件
        bindListeners();
    }

    /**
     * On first display super.show() runs onCreate, which already built the list; this call then
     * swaps in a new adapter, so a list replaced by setChoiceItems between shows is picked up.
     */
    @Override
    public void show() {
        super.show();
        // 初始化选项列表
        initRecycler();
    }

}
