/*
 * Full-screen dialog that lets the user choose a color on a picker or type it as six hex digits,
 * keeping the picker, the hex field, the preview swatch and the color field in step. onCreate
 * finds the views and binds the listeners, and each show() pushes the stored color back into the
 * picker. Picker updates flow through one observer that writes the hex text and the swatch, while
 * typed values pass through setColorFromHex before they are sent to the picker. Changes reach the
 * caller through OnColorChangedListener, and the cancel view reports the picker's current color
 * through OnColorPickedListener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import top.defaults.colorpicker.ColorObserver;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.BarUtils;

import cn.myzm.marshmallow_home.R;

import java.util.Locale;

import top.defaults.colorpicker.ColorPickerView;

/**
 * 颜色选择器窗口
 */
public class ColorPickerDialog extends Dialog {
	public OnColorChangedListener colorListener;
	
	public Button confirmButton;
	public TextView cancelView;
	public ColorPickerView colorPicker;
	public EditText hexInput;
	public View indicator;
	/**
	 * ARGB value; the picker is set from it when the dialog is created and on every show().
	 */
	public int color = 0xFFFFFF00;
	public OnColorPickedListener pickListener;
	
	public ColorPickerDialog(Context context) {
		super(context,R.style.CommonDialog);
	}
	
	public final void bindListeners() {
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a pick listener set, the dialog stays open and the listener receives the
				// picker's color; without one, the dialog simply closes.
				if (pickListener != null) {
					pickListener.onColorPicked(colorPicker.getColor());
				} else {
					dismiss();
				}
			}
		});
		colorPicker.subscribe(new ColorObserver() {
			@Override
			public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
				StringBuilder builder = new StringBuilder();
				builder.append("color=").append(toHex(color))
						.append(",fromUser=").append(fromUser).append(",shouldPropagate=").append(shouldPropagate);
				ColorPickerDialog.this.color = color;
				hexInput.setText(toHex(color));
				indicator.setBackgroundColor(color);
				// Only user-driven picker changes are forwarded; changes made from code only
				// refresh the text and the swatch.
				if (colorListener != null && fromUser) colorListener.onChange(color,shouldPropagate);
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String hexColor = hexInput.getText().toString();
				if (TextUtils.isEmpty(hexColor)) {
					return;
				}
				// Read as base 16 with no prefix, so "12AB34" gives 0x0012AB34 with zero alpha,
				// which setColorFromHex then raises.
				int color = Integer.parseInt(hexColor, 16);
				setColorFromHex(color);
				
				// The picker and the swatch take the alpha-adjusted field, and the listener below
				// is told shouldPropagate true because typed input is a finished change rather
				// than a drag step.
				colorPicker.setInitialColor(ColorPickerDialog.this.color);
				indicator.setBackgroundColor(ColorPickerDialog.this.color);
				// 加个回调
				if (colorListener != null) colorListener.onChange(colorPicker.getColor(),true);
				
				// 关闭输入法
				KeyboardUtils.hideSoftInput(getWindow());
				hexInput.clearFocus();
			}
		});
	}
	
	/**
	 * Drops alpha and formats red, green and blue as two uppercase hex digits each; for example,
	 * 0xFE12AB34 gives "12AB34".
	 */
	public static String toHex(int color) {
		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return String.format(Locale.getDefault(), "%02X%02X%02X", red, green, blue);
	}
	
	public final void initViews() {
		// 不用修改的默认配置
		Window window = getWindow();
		// Stretches the window to fill the screen in both directions before any views are looked
		// up, and uses pan mode so the keyboard shifts the content rather than resizing it.
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// 修改一下WindowParams
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(layoutParams);
		// 修改的默认配置
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Sets the status bar color to 0, which is fully transparent, and turns off light
		// status-bar mode for this window.
		BarUtils.setStatusBarColor(window,0);
		BarUtils.setStatusBarLightMode(window,false);
		
		confirmButton = (Button) findViewById(R.id.btn_ok);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		hexInput = (EditText) findViewById(R.id.colorHex);
		indicator = findViewById(R.id.colorIndicator);
		colorPicker = (ColorPickerView) findViewById(R.id.colorPickerView);
		colorPicker.setInitialColor(color);
		hexInput.clearFocus();
	}
	
	public final void applyColor() {
		colorPicker.setInitialColor(color);
	}
	
	public ColorPickerDialog setColorListener(OnColorChangedListener listener) {
		colorListener = listener;
		return this;
	}
	
	/**
	 * ORs in 0xFE000000 so alpha ends up as 0xFE or 0xFF; for example, 0x0012AB34 becomes
	 * 0xFE12AB34. The picker is not updated here.
	 */
	public ColorPickerDialog setColorFromHex(int color) {
		// 遮罩层
		this.color = color | 0xfe000000;
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_color_control);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		initViews();
		bindListeners();
	}
	
	@Override
	public void show() {
		super.show();
		applyColor();
	}
	
	public interface OnColorChangedListener {
		/**
		 * 颜色改变回调
		 * @param color         当前选择/键入的颜色
		 * @param shouldPropagate     拖动事件结束或直接改色
		 */
		void onChange(int color,boolean shouldPropagate);
	}
	
	public interface OnColorPickedListener {
		/**
		 * 取消按钮点击回调
		 * @param color 当前选择的颜色值
		 */
		void onColorPicked(int color);
	}
	
}
