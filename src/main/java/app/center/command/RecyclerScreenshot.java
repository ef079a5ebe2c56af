/*
 * Renders every adapter item of a RecyclerView, including off-screen ones, into one tall ARGB_8888
 * bitmap. A first pass creates and binds a new ViewHolder per position, measures and lays it out
 * at the list's width, captures its drawing cache, and records its left margin and top offset. A
 * second pass paints those captures onto a canvas filled with bkColor. Returns null for a null
 * view, no adapter, zero total height or an OutOfMemoryError.
 */
package app.center.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.LruCache;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 截图工具类
 */
public class RecyclerScreenshot {

    public static Bitmap captureRecyclerView(RecyclerView recyclerView, int bkColor) {
        if (recyclerView == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                int size = adapter.getItemCount();
                int height = 0;
                Paint paint = new Paint();
                int iHeight = 0;
                // Use 1/8th of the available memory for this cache.
                final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
                LruCache<String, Bitmap> bitmaCache = new LruCache<>(cacheSize);
                SparseIntArray sparseLeft = new SparseIntArray(size);
                SparseIntArray sparseTop = new SparseIntArray(size);
                // Create View, this time the measure, layout + drawing cache + save The Bitmap
                for (int i = 0; i < size; i++) {
                    RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
                    adapter.bindViewHolder(viewHolder, i);
                    // Item views must carry RecyclerView.LayoutParams or the cast throws; only
                    // OutOfMemoryError is caught below.
                    ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth()
                            - layoutParams.leftMargin - layoutParams.rightMargin, View.MeasureSpec.EXACTLY);
                    // Width is fixed to the list width minus the horizontal margins, while height
                    // is unspecified so each item takes its natural height.
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    viewHolder.itemView.measure(widthSpec, heightSpec);
                    viewHolder.itemView.layout(
                            layoutParams.leftMargin,
                            layoutParams.topMargin,
                            layoutParams.leftMargin + viewHolder.itemView.getMeasuredWidth(),
                            layoutParams.topMargin + viewHolder.itemView.getMeasuredHeight()
                    );
                    viewHolder.itemView.setDrawingCacheEnabled(true);
                    viewHolder.itemView.buildDrawingCache();
                    Bitmap drawingCache = viewHolder.itemView.getDrawingCache();
                    if (drawingCache != null) {
                        bitmaCache.put(String.valueOf(i), drawingCache);
                    }
                    // Trace: item 0 with top margin 10, height 100 and bottom margin 5 records top
                    // 10 and leaves height 115. Item 1 with margins 10/5 and height 50 records top
                    // 125 and leaves height 180, which becomes the bitmap height.
                    height += layoutParams.topMargin;
                    sparseLeft.put(i, layoutParams.leftMargin);
                    sparseTop.put(i, height);
                    height = iHeight + layoutParams.topMargin + viewHolder.itemView.getMeasuredHeight() + layoutParams.bottomMargin;
                    iHeight = height;
                }
                if (height <= 0) {
                    return null;
                }
                // Create the Bitmap
                bitmap = Bitmap.createBitmap(recyclerView.getMeasuredWidth(), height,
                        Bitmap.Config.ARGB_8888);
                // Create The Canvas, and set the background
                Canvas bigCanvas = new Canvas(bitmap);
                bigCanvas.drawColor(bkColor);
                // Draw bitmap in the canvas
                for (int i = 0; i < size; i++) {
                    Bitmap bmp = bitmaCache.get(String.valueOf(i));
                    if (bmp == null) {
                        continue;
                    }
                    bigCanvas.drawBitmap(bmp, sparseLeft.get(i), sparseTop.get(i), paint);
                    // Each capture is recycled as soon as it has been painted into the composite.
                    bmp.recycle();
                }
            } else {
                bitmap = null;
            }
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }
}
