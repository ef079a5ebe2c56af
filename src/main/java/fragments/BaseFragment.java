/*
 * Forwards every HTTP, MQTT and click callback it receives to the hosting MainActivity, so a
 * subclass gets the activity's handling unless it overrides a method. The activity reference is
 * captured in onStart and is null before then. onResume, which the fragment lifecycle runs after
 * onStart, uses that reference to register this fragment as an MQTT listener, but only while it is
 * not hidden. bindListeners and initData set up the activity's title bar, and subclasses call them
 * through super before their own setup.
 */
package fragments;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.center.command.HttpRequest;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements HttpRequest.ResponseListener, MyMqttService.MqttMessageListener, View.OnClickListener {
    /**
     * Assigned in onStart by casting getActivity(); a host that is not a MainActivity makes that
     * cast throw, and the forwarding methods below dereference it directly, so they must run after
     * onStart.
     */
    public MainActivity activity;

    @Override
    public void onResume() {
        new StringBuilder().append(getClass().getSimpleName()).append(":onResume: isHide=").append(isHidden());
        // A hidden fragment skips registration; a visible one registers itself again on every
        // resume.
        if (!isHidden()) {
            registerMqttListener(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder().append(getClass().getSimpleName()).append(":onStart");
        activity = (MainActivity) getActivity();
    }

    public void bindListeners() {
        activity.setTitleBarClickListeners();
    }

    public void initData() {
        activity.findTitleBarViews();
    }

    public void registerMqttListener(MyMqttService.MqttMessageListener listener) {
        // Unlike the other helpers, this one tolerates a null activity, for example before
        // onStart, and then does nothing.
        BaseActivity baseActivity = activity;
        if (baseActivity != null)
            baseActivity.registerMqttListener(listener);
    }

    public void showText(CharSequence text) {
        activity.showLongToast(text);
    }

    public void showTextRes(int text) {
        activity.showShortToastRes(text);
    }

    public void showSubtitle(CharSequence text) {
        activity.showShortToast(text);
    }

    @Override
    public boolean onHttpFailure(HttpRequest.DeviceRequest request, final Exception e) {
        // Each boolean HTTP or MQTT callback returns whatever the activity returns, so a subclass
        // that overrides one also takes over its return value.
        return activity.onHttpFailure(request, e);
    }

    @Override
    public void onMqttStateChanged(int state, String msg) {
        activity.onMqttStateChanged(state, msg);
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.DeviceRequest request, Object result) {
        return activity.onHttpSuccess(request, result);
    }

    @Override
    public void onMqttError(int reason, Throwable cause) {
        activity.onMqttError(reason, cause);
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.DeviceRequest request) {
        return activity.onHttpPrepare(request);
    }

    @Override
    public void onClick(View v) {
        activity.onClick(v);
    }

    @Override
    public void onMqttConnectionLost(int lost) {
        activity.onMqttConnectionLost(lost);
    }

    @Override
    public boolean onMqttMessage(int action, String actionMsg, JSONObject jo) throws JSONException {
        return activity.onMqttMessage(action, actionMsg, jo);
    }

    @Override
    public boolean onHttpResponse(HttpRequest.DeviceRequest request, byte[] data, long progress, long cnt, boolean finish) {
        return activity.onHttpResponse(request, data, progress, cnt, finish);
    }

    /**
     * Both touch hooks ignore the event and return true for every input in this class.
     */
    public boolean interceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        return true;
    }
}
