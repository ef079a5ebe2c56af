/*
 * Shows a list of tasks drawn against a shared time axis. TimeScaleView holds the axis state, and
 * each row's SceneTaskView renders from that view's unit width and start time. The rows currently
 * come from randomly generated sample tasks. Touch drags on the list are passed to the time scale,
 * and each time change it reports rebinds the list so every row redraws at the new position. The
 * zoom buttons step the scale within its limits, and the add button opens a SceneTaskDialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.SceneTaskView;
import cn.soltera.app.android.marshmallow_home.wiget.TimeScaleView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import app.dialog.ChoiceDialog2;
import app.dialog.SceneTaskDialog;

public class SceneActivity extends BaseActivity {

    private View zoomInButton;
    private View zoomOutButton;
    private View addButton;
    private TimeScaleView timeScaleView;
    private RecyclerView recyclerView;

    /**
     * Builds 15 tasks numbered 1 to 15. Each task gets 0 to 14 random segments, and each segment
     * gets an amount from 0 to 7.
     */
    private List<Task> createSampleTasks() {
        List<Task> out = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            Task task = new Task("任务" + (i + 1));
            task.seq = i + 1;
            int count = (int) (Math.random() * 15);

            for (int j = 0; j < count; j++) {
                int amount = (int) (Math.random() * 8);
                // The duration is ((j + amount) % 4) * amount * 100. For example, j=2 and amount=3
                // gives (5 % 4) * 3 * 100 = 300, and an amount of 0 always gives 0.
                task.segments.add(new Segment(amount, (j + amount) % 4 * amount * 100));
            }

            out.add(task);
        }

        new StringBuilder().append("task:").append(new Gson().toJson(out));

        return out;
    }

    /**
     * On the first call this creates the adapter over a new sample list. On later calls it only
     * rebinds the existing rows, so each row re-renders with the current time scale values.
     */
    private void setupTaskList() {
        @SuppressWarnings("unchecked")
        TaskAdapter adapter = (TaskAdapter) recyclerView.getAdapter();

        List<Task> tasks = createSampleTasks();
        if (adapter == null) {
            adapter = new TaskAdapter(R.layout.item_scene_task, tasks);

            // 添加点击事件id
            adapter.addChildClickViewIds(R.id.sceneTaskView, R.id.tv_name);

            // 添加点击事件处理
            adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    Task task = (Task) adapter.getItem(position);

                    switch (view.getId()) {
                    case R.id.sceneTaskView:
                        new StringBuilder().append("Item view click:").append(task.name);
                        break;
                    case R.id.tv_name:
                        new StringBuilder().append("Item name click:").append(task.name);
                        break;
                    }
                }
            });

            // The layout manager is set only together with the first adapter.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setTitleBarClickListeners() {
        super.setTitleBarClickListeners();

        // 设置点击事件
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // Tapping the time scale opens a two-item choice dialog, and confirming just closes it.
        timeScaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<ChoiceDialog2.ChoiceItem2> alarms = new ArrayList<>();
                alarms.add(new ChoiceDialog2.ChoiceItem2(0, "移动到起始", true, false));
                alarms.add(new ChoiceDialog2.ChoiceItem2(1, "移动到结束", true, false));

                final ChoiceDialog2 dialog = new ChoiceDialog2(SceneActivity.this);
                dialog.setTitle("移动时间").setItems(alarms)
                        .setConfirmListener(new ChoiceDialog2.ConfirmListener() {
                            @Override
                            public void onConfirm(List<ChoiceDialog2.ChoiceItem2> selectedItems) {
                                selectedItems.get(0).getId();

                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Any start or width change on the axis rebinds the list, keeping the rows aligned with
        // the scale.
        timeScaleView.setOnTimeChangedListener(new TimeScaleView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(int timeStart, int timeLen) {
                new StringBuilder().append("setOnTimeChangedListener: timeStart=").append(timeStart)
                        .append(", width=").append(timeLen);

                // 刷新列表
                setupTaskList();
            }
        });

        // 将拖动交给时间轴处理
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Raw screen X is used so the position does not depend on which row received the
                // touch.
                int x = (int) motionEvent.getRawX();

                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    timeScaleOf(SceneActivity.this).beginDrag(x);
                    break;
                case MotionEvent.ACTION_MOVE:
                    timeScaleOf(SceneActivity.this).moveBy(x);

                    break;
                case MotionEvent.ACTION_UP:
                    // A release after a drag is consumed. A release without movement falls through
                    // so the row's child clicks still work.
                    if (timeScaleOf(SceneActivity.this).hasMoved(x)) {
                        // 移动过则消费该事件
                        return true;
                    }

                    break;
                }

                // Down and move events are not consumed, so the RecyclerView still receives them.
                return false;
            }
        });
    }

    /**
     * Zooming out stops at isMaxZoom and zooming in stops at isMinZoom. Otherwise zoomBy gets -1
     * for in and +1 for out, followed by notifyChanged.
     */
    private void zoomTimeline(boolean zoomIn) {
        if (!zoomIn && timeScaleView.isMaxZoom()) {
            return;
        }

        if (zoomIn && timeScaleView.isMinZoom()) {
            return;
        }

        timeScaleView.zoomBy(zoomIn ? -1 : 1);

        timeScaleView.notifyChanged();
    }

    @Override
    public void findTitleBarViews() {
        super.findTitleBarViews();

        zoomInButton = findViewById(R.id.btn_zoom_in);
        zoomOutButton = findViewById(R.id.btn_zoom_out);
        addButton = findViewById(R.id.btn_add);
        timeScaleView = findViewById(R.id.timeScaleView);

        // RecyclerView
        recyclerView = findViewById(R.id.recycler_view);
    }

    /**
     * Static accessor used by the touch listener and the adapter to reach this activity's time
     * scale view.
     */
    public static TimeScaleView timeScaleOf(SceneActivity activity) {
        return activity.timeScaleView;
    }

    /**
     * Static entry point that runs setupTaskList on the given activity.
     */
    public static void invokeRefreshTasks(SceneActivity activity) {
        activity.setupTaskList();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
        case R.id.btn_add:
            showAddTaskDialog();
            break;
        case R.id.btn_zoom_in:
            zoomTimeline(true);
            break;
        case R.id.btn_zoom_out:
            zoomTimeline(false);
            break;
        default:
            break;
        }
    }

    /**
     * The views must be found before listeners are attached and before setupTaskList reads
     * recyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene);

        initData();

        findTitleBarViews();

        setTitleBarClickListeners();

        setupTaskList();
    }

    private void showAddTaskDialog() {
        SceneTaskDialog dialog = new SceneTaskDialog(this);
        dialog.show();
    }

    private class TaskAdapter extends BaseQuickAdapter<Task, BaseViewHolder> {

        TaskAdapter(int layoutResId, List<Task> data) {
            super(layoutResId, data);
        }

        /**
         * Row rendering reads the unit width and start time from the shared time scale, so every
         * row is drawn on the same axis.
         */
        @Override
        public void convert(BaseViewHolder helper, Task item) {
            helper.setText(R.id.tv_seq, item.seq + "");
            helper.setText(R.id.tv_name, item.name);

            SceneTaskView taskView = helper.findView(R.id.sceneTaskView);
            taskView.bindTask(item).setUnitWidth(timeScaleOf(SceneActivity.this).getUnitWidth())
                    .setTimeStart(timeScaleOf(SceneActivity.this).getTimeStart()).render();
        }
    }

    /**
     * A named, numbered task holding an ordered list of segments, which starts empty.
     */
    public class Task {
        public int seq;
        public String name;
        public List<Segment> segments;

        public Task(String name) {
            this.name = name;
            this.segments = new ArrayList<>();
        }

        public List<Segment> getSegments() {
            return segments;
        }

        /**
         * Collects segments from the position up to and including the first one with a positive
         * duration. For example, durations [0, 0, 300, 0] from 0 give the first three segments,
         * and a position at or past the end gives an empty list.
         */
        public List<Segment> getSegmentsFrom(int position) {
            List<Segment> out = new ArrayList<>();

            for (int i = position; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                out.add(segment);

                if (segment.duration > 0) {
                    // 遇到非零时间段，则停止
                    break;
                }
            }

            return out;
        }

        /**
         * Sums all segment durations. With the sample data the largest total is 14 * 2100 = 29400.
         */
        public int getTotalDuration() {
            int out = 0;
            for (int i = 0; i < segments.size(); i++) {
                out += segments.get(i).duration;
            }

            return out;
        }
    }

    /**
     * One step of a task: an amount and how long it lasts, where 0 means no duration.
     */
    public class Segment {
        public int amount;
        public int duration;

        public Segment(int amount, int duration) {
            this.amount = amount;
            this.duration = duration;
        }

        public int getAmount() {
            return amount;
        }

        public int getDuration() {
            return duration;
        }
    }
}
