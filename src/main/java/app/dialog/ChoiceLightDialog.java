/*
 * Shows a full-screen, non-cancelable grid of light subgroups and reports the tapped one to a
 * listener. The caller passes the list to the constructor and can chain setSelected and
 * setSubgroupListener before showing. onCreate inflates the layout and calls initViews, which
 * sizes the window, wires the back text and builds a three-column grid. A cell tap goes to
 * onSubgroupSelected and a back tap goes to onBack; each forwards to its listener when one is set
 * and dismisses the dialog otherwise. The adapter reads the selected field each time a cell is
 * bound to decide its highlight.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import app.center.command.IconResources;
import com.blankj.utilcode.util.BarUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * 选择灯光分组对话框
 */
public class ChoiceLightDialog extends Dialog {
    /**
     * Passed as the adapter's data when initViews runs; only the constructor assigns it.
     */
    public List<SubgroupBean> subgroups;//列表数据集合
    /**
     * Compared with each item by isSameAs during binding; changing it through setSelected does not
     * redraw cells that are already bound, so they keep their background until they are bound
     * again.
     */
    public SubgroupBean selected;

    //按钮回调
    public OnSubgroupSelectedListener subgroupListener = null;//选中
    /**
     * Read by onBack; when it is left null, the back text simply dismisses the dialog.
     */
    public OnBackListener backListener = null;//返回

    //====================================================================================================
    //按钮回调接口
    public interface OnSubgroupSelectedListener {
        void onSelect(SubgroupBean subgroup);
    }

    public interface OnBackListener {
        void onBack();
    }

    //设置回调Listener
    //====================================================================================================
    public ChoiceLightDialog setSubgroupListener(@NonNull OnSubgroupSelectedListener subgroupListener){
        this.subgroupListener = subgroupListener;
        return this;
    }

    public ChoiceLightDialog setSelected(SubgroupBean selected){
        this.selected = selected;
        return this;
    }

    //构造
    //====================================================================================================
    public ChoiceLightDialog(@NonNull Context context, List<SubgroupBean> subgroups) {
        super(context, R.style.CommonDialog);
        this.subgroups = subgroups;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_light);
        //点击外部不关闭
        this.setCanceledOnTouchOutside(false);
        //返回键不关闭
        this.setCancelable(false);
        // initViews has to run after setContentView because it looks up the title-bar and list
        // views inside that layout.
        initViews();
    }

    //初始化控件
    //====================================================================================================
    public final void initViews() {
        Window window = getWindow();
        // Setting both width and height to MATCH_PARENT makes the dialog cover the whole screen
        // instead of the theme's default size.
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attr);

        BarUtils.setStatusBarColor(window, 0);

//设置对话框进入动画
        window.setWindowAnimations(R.style.right_pop_anim);

        //返回按钮
        TextView tvBack = findViewById(R.id.tv_title_bar_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is routed through onBack so that a registered listener can decide whether
                // the dialog closes.
                onBack();
            }
        });

        //标题
        TextView tvTitle =  findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(R.string.choice_light_subgroup);

        SubgroupAdapter adapter = new SubgroupAdapter(R.layout.item_choice_light, subgroups);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            //点击列表
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> listAdapter, View view, int position) {
                // getItem returns the SubgroupBean at the tapped position; when a listener exists
                // the dialog is not dismissed here, so closing is left to that listener.
                onSubgroupSelected((SubgroupBean) adapter.getItem(position));
            }
        });

        //列表
        RecyclerView rv =  findViewById(R.id.recycler_view);
        // Three cells per row; for example, seven subgroups fill rows of 3, 3 and 1.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rv.setAdapter(adapter);
    }

    //内部工具方法
    //=======================================================================================
    public final void onBack() {
        // With a listener set, the dialog stays open unless the listener closes it; outside
        // touches and the back key are disabled, so this path and a subgroup tap are the dialog's
        // own ways to close.
        if (backListener != null) {
            backListener.onBack();
        } else {
            this.dismiss();
        }
    }

    public final void onSubgroupSelected(SubgroupBean subgroupBean) {
        if (subgroupListener != null) {
            subgroupListener.onSelect(subgroupBean);
        } else {
            this.dismiss();
        }
    }


    //内部类
    //=======================================================================================
    //分组适配器
    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {
        public SubgroupAdapter(int layoutResId, @Nullable List<SubgroupBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            // The icon is looked up through IconResources from the subgroup's icon value; both
            // branches below set the container background, so a recycled cell never keeps a stale
            // highlight.
            helper.setImageResource(R.id.iv_name, IconResources.getLightIcon(item.getIcon()));
            helper.setText(R.id.tv_name, item.getName());
            if (item.isSameAs(selected)) {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_scene_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_scene_item);
            }
        }
    }
}
