/*
 * Shows a full-screen room picker: a title bar with a back button above a three-column grid of
 * RoomBean entries, each with an icon and a name. The room set with setSelectedRoom gets a
 * highlighted background. Tapping a room passes it to the select listener, and the title bar back
 * goes to the back listener. When either listener is null, that action only dismisses the dialog.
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
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;
import app.center.command.IconResources;
import com.blankj.utilcode.util.BarUtils;

/**
 * 房间选择对话框
 */
public class RoomDialog extends Dialog {

    public RoomSelectListener selectListener = null;
    public RoomBackListener backListener = null;

    public RoomBean selectedRoom;
    public List<RoomBean> rooms;

    public interface RoomSelectListener {
        void onRoomSelected(RoomBean room);
    }

    public interface RoomBackListener {
        void onBack();
    }

    /**
     * The given list is handed to the adapter when onCreate builds the grid, so it must be filled
     * before the dialog is first shown.
     */
    public RoomDialog(Context context, List<RoomBean> rooms) {
        super(context, R.style.CommonDialog);
        this.rooms = rooms;
    }

    /**
     * With a select listener the dialog stays open and the listener decides whether to dismiss it.
     */
    public final void notifySelected(RoomBean roomBean) {
        if (selectListener != null) {
            selectListener.onRoomSelected(roomBean);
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
     * Must run after setContentView, since the title bar and grid are looked up in the dialog
     * layout; the window is stretched to fill the screen and gets a slide-in animation.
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
        title.setText(R.string.choice_room);

        // 显示列表
        final RoomAdapter adapter = new RoomAdapter(R.layout.item_choice_room, rooms);
        // Converts the clicked position back to its RoomBean through the adapter's data.
        adapter.setOnItemClickListener((b, view, position) -> notifySelected((RoomBean) adapter.getItem(position)));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    public class RoomAdapter extends BaseQuickAdapter<RoomBean, BaseViewHolder> {

        public RoomAdapter(int layoutResId, List<RoomBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, RoomBean item) {
            helper.setImageResource(R.id.iv_name, IconResources.getRoomIcon(item.getIcon()));
            helper.setText(R.id.tv_name, item.getName());
            // The highlight is worked out as rows bind, so setSelectedRoom must be called before
            // the grid is shown to take effect.
            if (item.isSameAs(selectedRoom)) {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_room_item_selected);
            } else {
                helper.setBackgroundResource(R.id.container, R.drawable.shape_room_item);
            }
        }
    }

    public RoomDialog setSelectListener(RoomSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public RoomDialog setSelectedRoom(RoomBean selectedRoom) {
        this.selectedRoom = selectedRoom;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_room);
        // Outside taps and the back key do not close the dialog; leaving it goes through the title
        // bar back button and notifyBack.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 初始化视图
        initView();
    }

}
