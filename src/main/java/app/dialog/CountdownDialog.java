/*
 * Extends the common dialog with optional per-button countdowns: when a delay in seconds is set,
 * show() disables that button, counts down on its label and, when time runs out, re-enables it,
 * restores its label and calls the matching listener. Each countdown is a linear ValueAnimator
 * from 0 to the delay over delay × 1000 ms, so its integer value steps up once per second. Delays
 * and label formats are read inside show(), so the setters must run before it.
 */
package app.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

import cn.myzm.marshmallow_home.R;

public class CountdownDialog extends CommonDialog {
    /**
     * Seconds before the positive button is enabled; 0 skips the countdown and leaves the button
     * as the parent set it up.
     */
    private int okDelay = 0;
    private OkListener okListener;
    private String okText;
    private ValueAnimator okAnimator;
    private int cancelDelay = 0;
    private CancelListener cancelListener;
    private String cancelText;
    private ValueAnimator cancelAnimator;

    public CountdownDialog(Context context) {
        super(context);
        setHideButtons(true);

        // Default label formats from resources; the countdown passes the remaining seconds as
        // their only argument.
        cancelText = context.getString(R.string.format_cancel_delay);
        okText = context.getString(R.string.format_ok_delay);
    }

    @Override
    public void show() {
        // Step 1: Show the dialog.
        super.show();

        // Step 2: Try cancel delay timer.
        if (cancelDelay > 0) {
            negativeButton.setEnabled(false);
            // Example: cancelDelay 3 gives values 0, 1 and 2, shown as 3, 2 and 1 remaining
            // seconds, until the value reaches 3 and the end branch runs.
            cancelAnimator = ValueAnimator.ofInt(0, cancelDelay);
            cancelAnimator.setDuration(cancelDelay * 1000);
            cancelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int count = (int) animation.getAnimatedValue();
                    // A ValueAnimator's final frame carries exactly its end value, so this branch
                    // runs when the full delay has elapsed.
                    if (count == cancelDelay) {
                        negativeButton.setText(getPositiveText());
                        negativeButton.setEnabled(true);
                        if (cancelListener != null) {
                            cancelListener.onCancel();
                        }
                    } else {
                        negativeButton.setText(String.format(cancelText,
                                cancelDelay - count));
                    }
                }
            });
            cancelAnimator.setInterpolator(new LinearInterpolator());
            cancelAnimator.start();
        }

        // Step 3: Try ok delay timer.
        if (okDelay > 0) {
            positiveButton.setEnabled(false);
            // Example: okDelay 5 runs for 5000 ms and labels the button with 5, 4, 3, 2 and 1
            // remaining seconds before enabling it.
            okAnimator = ValueAnimator.ofInt(0, okDelay);
            okAnimator.setDuration(okDelay * 1000);
            okAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    int count = (int) animation.getAnimatedValue();
                    // At the end the button is enabled before its label is restored and before the
                    // ok listener is called.
                    if (count == okDelay) {
                        positiveButton.setEnabled(true);
                        positiveButton.setText(getPositiveText());
                        if (okListener != null) {
                            okListener.onOk();
                        }
                    } else {
                        positiveButton.setText(String.format(okText,
                                okDelay - count));
                    }
                }
            });
            okAnimator.setInterpolator(new LinearInterpolator());
            okAnimator.start();
        }
    }

    public CountdownDialog setOkListener(OkListener okListener) {
        this.okListener = okListener;
        return this;
    }

    public CountdownDialog setOkDelay(int okDelay) {
        this.okDelay = okDelay;
        return this;
    }

    /**
     * Replaces the countdown label format; it receives the remaining seconds as its only argument.
     */
    public CountdownDialog setOkText(String okText) {
        this.okText = okText;
        return this;
    }

    public interface OkListener {
        void onOk();
    }

    public interface CancelListener {
        void onCancel();
    }
}
