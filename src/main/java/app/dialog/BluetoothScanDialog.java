/*
 * Full-screen Bluetooth scan step whose tip text, buttons and radar animation follow an integer
 * scan state set by the caller. onCreate inflates the layout, and setupViews caches the next and
 * scan buttons and the radar view, which refreshState then updates. show calls refreshState once
 * the window is up. The back, next and scan controls go through notify methods that call the
 * matching listener or, if none is set, dismiss the dialog. Back-key and outside-touch cancelling
 * are disabled, so the dialog closes only through these paths or an explicit dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.myzm.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.RadarView;

import com.blankj.utilcode.util.BarUtils;

public class BluetoothScanDialog extends Dialog {

    public RadarView radarView;
    public Button scanButton;
    public Button nextButton;
    /**
     * setScanState only stores the value and does not redraw, so call refreshState or show
     * afterwards for the views to follow it.
     */
    public int scanState;

    public interface ScanListener {
        void onScan();
    }

    public interface BackListener {
        void onBack();
    }

    public interface NextListener {
        void onNext();
    }

    public ScanListener scanListener = null;
    public BackListener backListener = null;
    public NextListener nextListener = null;

    /**
     * Must run after setContentView, because every lookup reads the inflated dialog_bluetooth_scan
     * layout.
     */
    public final void setupViews() {
        Window contentWindow = getWindow();
        WindowManager.LayoutParams attrs = contentWindow.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        contentWindow.setAttributes(attrs);
        BarUtils.setStatusBarColor(contentWindow, 0);

        TextView backText = findViewById(R.id.tv_title_bar_back);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBack();
            }
        });
        // In this step the back control is relabelled as a discard action.
        backText.setText(R.string.discard);

        TextView titleText = findViewById(R.id.tv_title_bar_title);
        titleText.setText(R.string.add_IG1_03_step2_bluetooth_scan_title);

        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNext();
            }
        });

        scanButton = findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyScan();
            }
        });
        radarView = findViewById(R.id.radarView);
    }

    public final void notifyBack() {
        // Each notify method falls back to dismissing, so with no listeners set, every button
        // simply closes the dialog.
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    public final void notifyNext() {
        if (nextListener != null) {
            nextListener.onNext();
        } else {
            dismiss();
        }
    }

    public final void notifyScan() {
        if (scanListener != null) {
            scanListener.onScan();
        } else {
            dismiss();
        }
    }

    public BluetoothScanDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public BluetoothScanDialog setScanState(int scanState) {
        this.scanState = scanState;
        return this;
    }

    public BluetoothScanDialog setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
        return this;
    }

    public BluetoothScanDialog setBackListener(BackListener backListener) {
        this.backListener = backListener;
        return this;
    }

    public BluetoothScanDialog setNextListener(NextListener nextListener) {
        this.nextListener = nextListener;
        return this;
    }

    // scanState: 0 = scanning, 1 = connected, anything else = scan failed
    public void refreshState() {
        TextView tipsView = findViewById(R.id.tv_tips);
        if (scanState == 0) {
            tipsView.setText(R.string.add_IG1_03_step2_bluetooth_scanning);
            nextButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else if (scanState == 1) {
            tipsView.setText(R.string.add_IG1_03_step2_bluetooth_connected);
            nextButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else {
            tipsView.setText(R.string.add_IG1_03_step2_bluetooth_scan_fail);
            nextButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
        }
        // Only the connected state enables next, so during a scan the next button is shown but
        // disabled. For example, scanState 2 hides next, shows scan and stops the radar.
        nextButton.setEnabled(scanState == 1);

        // The radar animates only while scanning and is stopped for both the connected and the
        // failed state.
        if (scanState == 0) {
            radarView.start();
        } else {
            radarView.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bluetooth_scan);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setupViews();
    }

    @Override
    public void show() {
        // Dialog.show runs onCreate on its first call, so the views that refreshState touches
        // exist only after super.show returns.
        super.show();
        refreshState();
    }
}
