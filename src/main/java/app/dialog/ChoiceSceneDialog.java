/*
 * Shows a full-screen, single-column list of scenes, each labelled with its name and its room name
 * from the place settings, and reports the tapped scene. The constructor sorts the given list in
 * place, so a non-null list passed in is reordered for the caller as well. Tapping a row calls the
 * select listener, which then has to close the dialog itself; with no listener the tap only
 * dismisses it. The back arrow dismisses unless a back listener is set.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.blankj.utilcode.util.BarUtils;
import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChoiceSceneDialog extends Dialog {
    private final List<SceneBean> scenes;
    private final PlaceSettingsBean placeSettings;
    private SceneSelectListener selectListener = null;
    private SceneBackListener backListener = null;

    public ChoiceSceneDialog(@NonNull Context context, List<SceneBean> scenes, PlaceSettingsBean placeSettings) {
        super(context, R.style.CommonDialog);

        // A null argument becomes an empty list, so sorting, the adapter and the empty check below
        // always get a list.
        this.scenes = scenes != null ? scenes : new ArrayList<>();
        SceneBean.sortScenes(this.scenes);
        this.placeSettings = placeSettings;
    }

    public ChoiceSceneDialog setSelectListener(SceneSelectListener selectListener) {
        this.selectListener = selectListener;

        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_scene);

        // With outside touches and the back key ignored, the back arrow is the way out when no
        // scene is picked.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    private void initView() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        BarUtils.setStatusBarColor(window, Color.TRANSPARENT);
        window.setWindowAnimations(R.style.right_pop_anim);

        TextView tvTitleBarBack = (TextView) findViewById(R.id.tv_title_bar_back);
        tvTitleBarBack.setOnClickListener(this::onBackClicked);

        TextView tvTitleBarTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitleBarTitle.setText(R.string.choice_scene);

        SceneAdapter adapter = new SceneAdapter(R.layout.item_choice_scene, scenes);
        adapter.setOnItemClickListener(this::onItemClicked);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // A span count of 1 lays the grid out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        recyclerView.setAdapter(adapter);

        // An empty list shows the no-data placeholder and hides the list.
        if (scenes == null || scenes.size() == 0) {
            findViewById(R.id.cl_no_data).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.cl_no_data).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void onBackClicked(View view) {
        onBack();
    }

    private void onItemClicked(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        SceneBean data = ((SceneAdapter) adapter).getItem(position);
        selectScene(data);
    }

    private void onBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    private void selectScene(SceneBean scene) {
        // When a listener is set the dialog stays open, so the listener decides whether and when
        // to dismiss it.
        if (selectListener != null) {
            selectListener.onSelect(scene);
        } else {
            dismiss();
        }
    }

    class SceneAdapter extends BaseQuickAdapter<SceneBean, BaseViewHolder> {
        public SceneAdapter(int layoutResId, @Nullable List<SceneBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, SceneBean item) {
            helper.setText(R.id.tv_name, item.getName());
            helper.setText(R.id.tv_room, placeSettings.getRoomName(item.getRoom()));
            // The bottom divider is hidden on the last row only.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }
    }

    public interface SceneSelectListener {
        void onSelect(SceneBean scene);
    }

    public interface SceneBackListener {
        void onBack();
    }
}
