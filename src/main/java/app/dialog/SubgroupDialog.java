/*
 * Shows a full-screen picker for curtain subgroups: a title bar with a back button above a
 * three-column grid of SubgroupBean entries, drawn with curtain icons and names. The subgroup
 * passed to setSelectedSubgroup is drawn with a selected background. A tap on an entry goes to the
 * select listener, and the back button goes to the back listener. Either action only dismisses the
 * dialog when its listener is null.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import app.center.command.IconResources;
import com.blankj.utilcode.util.BarUtils;

/**
 * 分组选择对话框
 */
public class SubgroupDialog extends Dialog {

    public SubgroupSelectListener selectListener = null;
    public SubgroupBackListener backListener = null;

    public SubgroupBean selectedSubgroup;
    public List<SubgroupBean> subgroups;

    public interface SubgroupSelectListener {
        void onSubgroupSelected(SubgroupBean furnishingBean);
    }

    public interface SubgroupBackListener {
        void onBack();
    }

    /**
     * The list is kept and read when onCreate creates the adapter, so it has to be ready before
     * the first show.
     */
    public SubgroupDialog(Context context, List<SubgroupBean> subgroups) {
        super(context, R.style.CommonDialog);
        this.subgroups = subgroups;
    }

    /**
     * A listener receives the tapped subgroup and is left to close the dialog; without one the tap
     * simply dismisses it.
     */
    public final void notifySelected(SubgroupBean item) {
        if (selectListener != null) {
            selectListener.onSubgroupSelected(item);
        } else {
            dismiss();
        }
    }

    public final void notifyBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    /**
     * Depends on setContentView having run, because it looks up the title bar and grid views. The
     * window fills the screen, gets status bar color 0 and the right-side pop animation.
     */
    public final void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);

        // 标题栏
        TextView back = findViewById(R.id.tv_title_bar_back);
        back.setOnClickListener(v -> notifyBack());

        TextView title = findViewById(R.id.tv_title_bar_title);
        title.setText(R.string.choice_curtain_subgroup);

        // 显示列表
        final SubgroupAdapter adapter = new SubgroupAdapter(R.layout.item_choice_curtain_subgroup, subgroups);
        // The adapter maps the clicked position to its SubgroupBean before notifySelected.
        adapter.setOnItemClickListener((b, view, position) -> notifySelected((SubgroupBean) adapter.getItem(position)));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {

        public SubgroupAdapter(int layoutResId, List<SubgroupBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            helper.setImageResource(R.id.iv_name, IconResources.getCurtainIcon(item.getIcon()));
            helper.setText(R.id.tv_name, item.getName());
            // Compared during binding, so the selected subgroup must be set before the grid is
            // first drawn; rows drawn later use whatever value the field then holds.
            if (item.isSameAs(selectedSubgroup)) {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_curtain_subgroup_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_curtain_subgroup_item);
            }
        }
    }

    public SubgroupDialog setSelectListener(SubgroupSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public SubgroupDialog setSelectedSubgroup(SubgroupBean selectedSubgroup) {
        this.selectedSubgroup = selectedSubgroup;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_curtain_subgroup);
        setCanceledOnTouchOutside(false);
        // Neither an outside tap nor the back key cancels; only the title bar back button leads
        // out, through notifyBack.
        setCancelable(false);

        // 初始化视图
        initView();
    }

}
