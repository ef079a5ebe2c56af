/*
 * Presents a full-screen page that slides in from the right, with a back button and a three-column
 * grid of icon entries; the entry matching selectedIcon is highlighted. The constructor stores the
 * list, and onCreate builds the window and grid through setupViews. Grid taps are routed to
 * notifySelect and the back button to notifyCancel. Each notifier hands the event to its listener
 * when one is set and otherwise dismisses, so a registered listener decides when the dialog
 * closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import app.center.command.IconResources;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.blankj.utilcode.util.BarUtils;

import cn.myzm.marshmallow_home.R;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 图标选择对话框：以网格显示图标供用户选择。
 *
 */
public class IconChoiceDialog extends Dialog {

    public List<IconResources.IconEntry> icons;
    /**
     * Compared against each entry with matchesId when a cell is bound. Changing it later affects
     * only cells bound afterwards.
     */
    public int selectedIcon;
    /**
     * When null, notifySelect dismisses the dialog instead of reporting the choice.
     */
    public OnIconSelectListener selectListener = null;
    public OnCancelListener cancelListener = null;

    /** 选择图标回调 */
    public interface OnIconSelectListener {
        void onSelect(IconResources.IconEntry entry);
    }

    /** 取消回调 */
    public interface OnCancelListener {
        void onCancel();
    }

    public IconChoiceDialog(Context context, List<IconResources.IconEntry> icons) {
        super(context, R.style.CommonDialog);
        this.icons = icons;
    }

    public IconChoiceDialog setSelectListener(OnIconSelectListener listener) {
        selectListener = listener;
        return this;
    }

    public IconChoiceDialog setSelectedIcon(int selectedIcon) {
        this.selectedIcon = selectedIcon;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_icon);
        setCanceledOnTouchOutside(false);
        // The back key and outside taps are ignored, so the title-bar back button is the only way
        // to cancel.
        setCancelable(false);
        setupViews();
    }

    public final void setupViews() {
        // 配置从右侧弹出的全屏样式
        Window window = getWindow();
        WindowManager.LayoutParams wp = window.getAttributes();
        // MATCH_PARENT on both axes makes the dialog cover the screen. The changed attributes only
        // take effect once written back with setAttributes.
        wp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wp);
        // A transparent status bar lets the page's own background show behind it.
        BarUtils.setStatusBarColor(window, Color.TRANSPARENT);
        window.setWindowAnimations(R.style.right_pop_anim);

        // 标题栏：返回按钮 → 取消
        TextView tvBack = findViewById(R.id.tv_title_bar_back);
        tvBack.setOnClickListener(v -> notifyCancel());

        // 标题栏：居中标题
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(R.string.choice_icon);

        // 创建 RecyclerView 图标网格
        IconAdapter adapter = new IconAdapter(R.layout.item_choice_icon, icons);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> listAdapter, View view, int position) {
                // getItem(position) maps the tapped cell back to its IconEntry in the list given
                // to the constructor.
                notifySelect(adapter.getItem(position));
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Three cells per row, filled left to right; for example, 7 icons give rows of 3, 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    public final void notifySelect(IconResources.IconEntry entry) {
        // With a listener set, the dialog stays open and the listener decides whether to dismiss
        // it.
        if (selectListener != null) {
            selectListener.onSelect(entry);
        } else {
            dismiss();
        }
    }

    public final void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    /**
     * 图标网格适配器
     */
    public class IconAdapter extends BaseQuickAdapter<IconResources.IconEntry, BaseViewHolder> {

        public IconAdapter(int layoutResId, List<IconResources.IconEntry> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, IconResources.IconEntry item) {
            // Runs each time a cell is bound or recycled. Both branches set a background so that a
            // reused view does not keep a stale highlight.
            helper.setImageResource(R.id.iv_name, item.getIconRes());

            // 高亮已选中
            if (item.matchesId(selectedIcon)) {
                helper.setBackgroundResource(R.id.container,
                        R.drawable.shape_icon_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container,
                        R.drawable.shape_icon_item);
            }
        }
    }
}
