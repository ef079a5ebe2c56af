/*
 * Binds one click to one call of SceneAddActivity.onInstructConfirm, passing the seven values
 * captured at construction plus the clicked view. All fields are final and set only in the
 * constructor, so every click on a given listener reports the same activity, instruct, position,
 * executer, index, popup and type.
 */
package fragments;

import android.view.View;

import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.ui.SceneAddActivity;

import popup.BottomPopup;

public final class SceneActionClickListener implements View.OnClickListener {
    public final SceneAddActivity activity;
    public final SceneBean.Instruct instruct;
    public final int position;
    public final SceneBean.Executer executer;
    public final int index;
    public final BottomPopup action;
    public final int type;

    public SceneActionClickListener(SceneAddActivity activity, SceneBean.Instruct instruct, int position, SceneBean.Executer executer, int index, BottomPopup action, int type) {
        this.activity = activity;
        this.instruct = instruct;
        this.position = position;
        this.executer = executer;
        this.index = index;
        this.action = action;
        this.type = type;
    }

    @Override
    public final void onClick(View v) {
        SceneAddActivity.onInstructConfirm(activity, instruct, position, executer, index, action, type, v);
    }
}
