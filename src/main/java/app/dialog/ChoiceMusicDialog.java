/*
 * Presents a bottom sheet that lists the names from a HomeRoomBean.Music, numbered from 1, and
 * reports which one the user taps. setMusic must be called before show, because show calls
 * refreshList, which reads music's name list to build or refill the adapter and then scrolls to
 * selectedIndex. onCreate runs during the first show; it sizes and anchors the window and finds
 * the RecyclerView that refreshList needs. A row tap updates selectedIndex and calls
 * notifySelected, the cancel text and top area call notifyClose, and the title scrolls back to the
 * current selection.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;

import com.blankj.utilcode.util.BarUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import adapter.entity.ListItem;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择音乐对话框
 */
public class ChoiceMusicDialog extends Dialog implements View.OnClickListener {
    /**
     * Zero-based index into music's name list of the highlighted row; -1 means none, and
     * scrollToSelected ignores any value outside the list.
     */
    public int selectedIndex = -1;
    public RecyclerView recyclerView;
    public HomeRoomBean.Music music;

    //按钮回调
    public OnMusicSelectedListener musicListener = null;//选中
    public OnCloseListener closeListener = null;//关闭

    //====================================================================================================
    //按钮回调接口
    public interface OnMusicSelectedListener {
        void onMusicSelected(HomeRoomBean.Music music, int index, String name);
    }

    public interface OnCloseListener {
        void onClose();
    }

    //设置回调Listener
    //====================================================================================================
    public HomeRoomBean.Music getMusic() {
        return music;
    }

    public ChoiceMusicDialog setMusic(HomeRoomBean.Music music) {
        this.music = music;

        return this;
    }

    public ChoiceMusicDialog setCloseListener(@NonNull OnCloseListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public ChoiceMusicDialog setMusicListener(@NonNull OnMusicSelectedListener musicListener) {
        this.musicListener = musicListener;
        return this;
    }

    public ChoiceMusicDialog setSelectedIndex(int index) {
        this.selectedIndex = index;
        return this;
    }

    //构造
    //====================================================================================================
    public ChoiceMusicDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_music);
        //点击外部关闭
        this.setCanceledOnTouchOutside(true);
        //返回键关闭
        this.setCancelable(true);
        setupWindow();
        bindClicks();
    }

    //初始化对话框
    public final void setupWindow() {
        Window win = getWindow();
        WindowManager.LayoutParams param = win.getAttributes();
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Full width but only as tall as its content; together with BOTTOM gravity this makes the
        // dialog rest on the lower edge of the screen.
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        win.setAttributes(param);
        win.setGravity(Gravity.BOTTOM);
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //设置对话框进入动画
        win.setWindowAnimations(R.style.bottom_pop_anim);
        BarUtils.setStatusBarColor(win, 0);

        recyclerView = findViewById(R.id.recycler_view);
    }

    //绑定点击连接
    public final void bindClicks() {
        // The title, cancel text and top area all use this dialog as their click listener, and
        // onClick tells them apart by view id.
        final int[] views = {R.id.tv_cancel, R.id.view_top, R.id.tv_title};
        for (int view : views) {
            findViewById(view).setOnClickListener(this);
        }
    }

    @Override
    public void show() {
        super.show();
        // super.show runs onCreate on the first display, so recyclerView is already assigned when
        // this is called; each show rebuilds the list from the current music, so a setMusic call
        // made between shows is picked up.
        refreshList();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.tv_title:
                // Tapping the title scrolls back to the selected row without changing the
                // selection.
                scrollToSelected();
                break;
            case R.id.tv_cancel:
            case R.id.view_top:
                notifyClose();
                break;
            default:
                break;
        }
    }

    //重新设置列表
    //====================================================================================================
    /**
     * 刷新列表，若没有则创建
     */
    public void refreshList() {
        MusicAdapter adapter = (MusicAdapter) recyclerView.getAdapter();
        // The first call creates the adapter and layout manager; later calls reuse the adapter,
        // refill the items list in place and redraw all rows.
        if (adapter == null) {
            adapter = new MusicAdapter(R.layout.item_choice_music, buildItems(music.getAvNames()));
            adapter.setOnItemClickListener((listAdapter, view, position) ->
                    onItemClicked(listAdapter, view, position));

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        } else {
            // The return value is ignored because buildItems clears and refills the same items
            // object that was given to the adapter's constructor on the first call.
            buildItems(music.getAvNames());
            adapter.notifyDataSetChanged();
        }
        // The scroll comes after the data is in place, so the target position exists.
        scrollToSelected();
    }

    public List<ListItem> items = new ArrayList<>();

    /**
     * 创建列表
     */
    public final List<ListItem> buildItems(List<String> data) {
        // Clearing first keeps the list from growing on every refresh; each entry stores its name
        // as data and its index as extra, so names ["A", "B"] become (A, 0) and (B, 1).
        items.clear();
        int size = data.size();
        for (int i = 0; i < size; i++) {
            items.add(new ListItem(true, data.get(i), i));
        }
        return items;
    }

    public void scrollToSelected() {
        // The bound is checked against the current name list: with 5 names, indexes 0 to 4 scroll,
        // while -1 or 5 do nothing.
        if (selectedIndex >= 0 && selectedIndex < music.getAvNames().size()) {
            recyclerView.smoothScrollToPosition(selectedIndex);
        }
    }

    //按钮点击事件---------------------------------------------------------------------------------------------
    private void onItemClicked(BaseQuickAdapter adapter, View view, int position) {
        ListItem item = (ListItem) adapter.getItem(position);
        // The index comes from the item's stored extra rather than the adapter position, and it is
        // saved before the redraw so that convert highlights the new row.
        selectedIndex = (Integer) item.getExtra();
        notifySelected(selectedIndex, (String) item.getData());
        // Every row is redrawn, so the old highlight turns grey and the new row takes the accent
        // color.
        adapter.notifyDataSetChanged();
    }

    /**
     * Always dismisses the dialog, after the close listener has run if one is set.
     */
    public final void notifyClose() {
        if (closeListener != null) {
            closeListener.onClose();
        }

        this.dismiss();
    }

    public final void notifySelected(int index, String name) {
        // With a listener set, the dialog stays open and closing is left to the listener; without
        // one, a tap just dismisses it.
        if (musicListener != null) {
            musicListener.onMusicSelected(music, index, name);
        } else {
            this.dismiss();
        }
    }

    //<editor-fold desc="部分内部类">
    //部分内部类
    //=======================================================================================
    //音乐内容
    public class MusicAdapter extends BaseQuickAdapter<ListItem, BaseViewHolder> {
        public MusicAdapter(int layoutResId, @Nullable List<ListItem> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, ListItem item) {
            int position = (Integer) item.getExtra();
            TextView tvName = (TextView) helper.findView(R.id.tv_name);
            tvName.setText((String) item.getData());

            TextView tVSeq = (TextView) helper.findView(R.id.tv_seq);
            // Displayed numbers are one-based: an extra of 0 shows "1".
            tVSeq.setText(String.valueOf(position + 1));

            if (position == selectedIndex) {
                tvName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                tVSeq.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                tvName.setTextColor(ContextCompat.getColor(getContext(), R.color.color_B1B1B1));
                tVSeq.setTextColor(ContextCompat.getColor(getContext(), R.color.color_B1B1B1));
            }
            // view_bottom is hidden only on the last row; for example, with 4 items it is hidden
            // for the item at position 3, which equals getItemCount() - 1.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }
    }
}
//</editor-fold>
