/*
 * Scrolls a bitmap resource sideways behind a view. From construction, a Timer fires every
 * interval milliseconds and posts drawFrame to the UI thread; each frame crops a window the size
 * of the view at offsetX and sets it as the background. The crop then moves right by step, until
 * the window reaches the bitmap's right edge and the timer is cancelled.
 */
package app.center.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.blankj.utilcode.util.ThreadUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ScrollBackground {
	public int step = 1; //水平移动的步长
	/**
	 * Read only once, when the constructor schedules the timer; changing it afterwards does not
	 * change the frame rate.
	 */
	public long interval = 50; //滚动间隔

	public Context context;
	public View view;

	public Bitmap bitmap;
	public int bitmapWidth;
	public int bitmapHeight;

	public int offsetX;

	public int viewWidth;
	public int viewHeight;

	public Timer timer;

	//=======================================================================================================================
	public ScrollBackground(Context context, View view, int resourceId) {
		this.context = context;
		this.view = view;

		timer = new Timer();
		bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				ThreadUtils.runOnUiThread(() -> drawFrame());
			}
		}, 0, interval);
	}

	//=======================================================================================================================
	public final void drawFrame() {
		// The view size is measured on the first frame, and again while either side is still 0. It
		// is capped to the bitmap so the crop always fits.
		if (viewWidth == 0 || viewHeight == 0) {
			viewWidth = com.blankj.utilcode.util.SizeUtils.getMeasuredWidth(view);
			viewHeight = com.blankj.utilcode.util.SizeUtils.getMeasuredHeight(view);

			if (viewWidth > bitmapWidth) {
				viewWidth = bitmapWidth;
			}

			if (viewHeight > bitmapHeight) {
				viewHeight = bitmapHeight;
			}
		}

		// Example: bitmap width 1000, view width 400. Offsets 0 to 599 scroll, then at 600 the
		// timer stops and that final frame is drawn with offset 600.
		if (offsetX + viewWidth >= bitmapWidth) {
			stopScroll();

			offsetX = bitmapWidth - viewWidth;
			if (offsetX < 0) {
				offsetX = 0;
			}
		}

		// Each frame builds a new cropped bitmap and drawable and replaces the previous
		// background.
		Bitmap clip = Bitmap.createBitmap(bitmap, offsetX, 0, viewWidth, viewHeight);
		view.setBackground(new BitmapDrawable(context.getResources(), clip));
		offsetX += step;
	}

	public void stopScroll() {
		timer.cancel();
	}
}
