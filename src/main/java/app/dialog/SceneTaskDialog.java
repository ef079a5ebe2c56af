/*
 * Shows a cancelable dialog anchored to the bottom of the screen, full width and as tall as its
 * content, with a name field and a count of added items. onCreate, which runs inside the first
 * show(), finds the views, and every show() then calls updateView to fill the name field and the
 * counter from the name and selectedItems fields.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.myzm.marshmallow_home.R;

import java.util.List;

public class SceneTaskDialog extends Dialog {
    private String name;
    private List<String> selectedItems;
    private EditText etName;
    private TextView tvAddCount;

    public SceneTaskDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scene_task);

        // Unlike the full-screen pickers, this dialog closes on an outside touch or the back key.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initView();
        initListeners();
    }

    @Override
    public void show() {
        super.show();

        updateView();
    }

    private void initView() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        // Panning moves the window rather than resizing it when the keyboard opens, so the focused
        // name field stays in view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setWindowAnimations(R.style.bottom_pop_anim);

        TextView tvType = findViewById(R.id.tv_type);

        tvAddCount = findViewById(R.id.tv_add_count);
        etName = findViewById(R.id.et_name);
        Button btnAdd = findViewById(R.id.btn_add);
        Button btnOk = findViewById(R.id.btn_ok);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
    }

    private void initListeners() {
    }

    /**
     * Reads etName and tvAddCount, which initView sets, so it works only after the dialog has been
     * created; it can be called again while showing to refresh the views.
     */
    public void updateView() {
        if (TextUtils.isEmpty(name)) {
            etName.setText(name);
        }

        // A null list counts as zero items.
        int count = selectedItems == null ? 0 : selectedItems.size();
        tvAddCount.setText(String.format(getContext().getString(R.string.scene_task_add_count),
                count));
    }
}
