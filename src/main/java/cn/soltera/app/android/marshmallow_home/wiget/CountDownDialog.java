/*
 * Shows a full-screen dialog that back key and outside touches cannot close, runs a countdown
 * progress bar, and forwards the bar's ticks to a CountDownCallback at a throttled rate. onCreate
 * inflates the layout, initWindow finds the cancel button and bar, and bindListeners then starts
 * the bar. tickInterval and startDelay are read only at that point, so they take effect only if
 * set before the dialog is first created. continueInterval and pauseInterval are read on every
 * tick.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.myzm.marshmallow_home.R;
import com.blankj.utilcode.util.BarUtils;

public class CountDownDialog extends Dialog {

	public interface CountDownCallback {
		boolean onTick(long ms);

		void onFinish();

		void onCancel();
	}

	public CountDownProgressBar countDownBar;
	public View cancelButton;
	public CountDownCallback callback;

	public long tickInterval = 1000L;
	public long startDelay = 0L;
	public long pauseInterval = 0L;
	public long continueInterval = 0L;

	public CountDownDialog(Context context) {
		super(context, R.style.CommonFloatingDialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_count_down);

		setCanceledOnTouchOutside(false);
		setCancelable(false);

		initWindow();
		updateView();
		bindListeners();
	}

	@Override
	public void dismiss() {
		// Detaches the bar's listener before closing so the bar stops reaching the callback.
		countDownBar.setListener(null);
		super.dismiss();
	}

	public final void initWindow() {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);

		BarUtils.setStatusBarColor(window, 0);

		cancelButton = findViewById(R.id.btn_cancel);
		countDownBar = (CountDownProgressBar) findViewById(R.id.cpb_countdown);
	}

	@Override
	public void show() {
		super.show();
		updateView();
	}

	// 挂接相关事件处理逻辑
	public final void bindListeners() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only notifies the callback; the dialog stays open unless the callback or
				// other code dismisses it.
				if (callback != null)
					callback.onCancel();
			}
		});

		countDownBar.start((int) (tickInterval), new CountDownProgressBar.ProgressListener() {
			// The first forwarded tick must come strictly after this time; with startDelay 2000,
			// bar ticks in the first two seconds are dropped.
			public long nextTickTime = System.currentTimeMillis() + startDelay;

			@Override
			public void onTick(long ms) {
				if (callback == null)
					return;

				long now = System.currentTimeMillis();
				if (now > nextTickTime) {
					boolean continuar = callback.onTick(ms);
					// A true result lets the next tick through after continueInterval, false after
					// pauseInterval; e.g. with pauseInterval 3000, a false at time t drops bar
					// ticks until after t + 3000.
					if (continuar) {
						nextTickTime = now + continueInterval;
					} else {
						nextTickTime = now + pauseInterval;
					}
				}
			}

			@Override
			public void onFinish() {
				if (callback == null)
					return;

				callback.onFinish();
			}
		});
	}

	public final void updateView() {
	}

	public CountDownDialog setCallback(CountDownCallback callback) {
		this.callback = callback;
		return this;
	}

	public CountDownDialog setTickInterval(long tickInterval) {
		this.tickInterval = tickInterval;
		return this;
	}

	public CountDownDialog setPauseInterval(long pauseInterval) {
		this.pauseInterval = pauseInterval;
		return this;
	}

	public CountDownDialog setStartDelay(long startDelay) {
		this.startDelay = startDelay;
		return this;
	}

	public CountDownDialog setContinueInterval(long continueInterval) {
		this.continueInterval = continueInterval;
		return this;
	}

}
