/*
 * A semi-transparent loading dialog that cannot be closed by an outside tap or the back key, so
 * the code that shows it must also dismiss it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import cn.myzm.marshmallow_home.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {
    //构造
    //====================================================================================================
    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);

        Window window = getWindow();
        WindowManager.LayoutParams wndLp = window.getAttributes();
        // The whole window is drawn at 90% opacity.
        wndLp.alpha = 0.9f;
        window.setAttributes(wndLp);

        this.setContentView(R.layout.dialog_loading);
        //点击外部不关闭
        this.setCanceledOnTouchOutside(false);
        //返回键不关闭
        this.setCancelable(false);
    }

    @Override
    public void show() {
        // The isShowing check lets callers call show repeatedly during a load without showing the
        // dialog again.
        if(!this.isShowing()){
            super.show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
