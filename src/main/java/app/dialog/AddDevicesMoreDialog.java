/*
 * Full-screen device-type picker that reports either the chosen type or a back press to its
 * caller. onCreate inflates the layout, makes the dialog non-cancelable, sizes the window and
 * wires the clicks, and onClick then maps each view id to notifyBack or notifyDeviceSelected. Each
 * notify method calls its listener if one is set and otherwise dismisses the dialog, so a caller
 * that sets a listener must dismiss the dialog itself.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;

import com.blankj.utilcode.util.BarUtils;

public class AddDevicesMoreDialog extends Dialog implements View.OnClickListener {
    /**
     * These are public fields, and deviceListener can also be set through setDeviceListener. When
     * either is null, the matching notify method falls back to dismiss().
     */
    public DeviceListener deviceListener = null;
    public BackListener backListener = null;

    public AddDevicesMoreDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public interface DeviceListener {
        void onDeviceSelected(String deviceType);
    }

    public interface BackListener {
        void onBack();
    }

    public void bindClickListeners() {
        // Both ids must exist in dialog_add_devices_more, since findViewById is used without a
        // null check. The back id here replaces the listener that setupWindow set earlier, and
        // both listeners lead to notifyBack.
        int[] clickIds = new int[]{R.id.cl_ig102, R.id.tv_title_bar_back};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    private void onBackClick(View view) {
        notifyBack();
    }

    public final void setupWindow() {
        Window contentWindow = getWindow();
        WindowManager.LayoutParams attrs = contentWindow.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        contentWindow.setAttributes(attrs);
        // Color 0 is fully transparent ARGB, so the status bar area shows the dialog content
        // behind it.
        BarUtils.setStatusBarColor(contentWindow, 0);
        contentWindow.setWindowAnimations(R.style.right_pop_anim);

        TextView backText = findViewById(R.id.tv_title_bar_back);
        backText.setOnClickListener(this::onBackClick);

        TextView titleText = findViewById(R.id.tv_title_bar_title);
        titleText.setText(R.string.add_devices);
    }

    public final void notifyBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    public final void notifyDeviceSelected(String deviceType) {
        if (deviceListener != null) {
            deviceListener.onDeviceSelected(deviceType);
        } else {
            dismiss();
        }
    }

    public AddDevicesMoreDialog setDeviceListener(DeviceListener listener) {
        this.deviceListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_title_bar_back) {
            notifyBack();
        } else if (id == R.id.cl_ig102) {
            // This is the only selectable entry, and its type string is passed on unchanged.
            notifyDeviceSelected("IG1-02");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_devices_more);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setupWindow();

        bindClickListeners();
    }
}
