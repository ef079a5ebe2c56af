/*
 * Draws text one character at a time on a grid: onDraw cuts the char array into rows of
 * charsPerLine characters, moves each row lineHeight lower and places characters charSpacing apart
 * from startX. Callers must set text, charsPerLine, lineCount, lineHeight, baseline and startX
 * before drawing.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;

import androidx.appcompat.widget.AppCompatTextView;

public class WordAlignTextView extends AppCompatTextView {
    public int maxLines;
    public float lineHeight;
    public int baseline;
    public int startX;

    public void setLineSpacingExtra(int spacingExtra) {
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Only stores the cap for onDraw; the superclass setter is not called.
        this.maxLines = maxLines;
    }

    public int lineCount;
    public int charsPerLine;
    public char[] text;
    public float charSpacing;

    protected WordAlignTextView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int bottom = getBottom();
        int startBaseline = baseline;

        // 文本行数
        int line = 0;
        int tmpLineCount = lineCount;
        // Zero means no cap; lineCount 5 with maxLines 3 draws 3 rows.
        if (maxLines != 0 && tmpLineCount > maxLines) {
            tmpLineCount = maxLines;
        }
        while (line < tmpLineCount) {
            try {
                int textNum = line * 1;
                // With charsPerLine 4, row 2 covers indexes 8 to 11.
                int indexFrom = textNum * charsPerLine;
                int indexTo = indexFrom + charsPerLine;
                int len = text.length;
                // 逐列绘制
                int x = startX;
                // A short last row stops at the text end: 10 chars, 4 per row, row 2 draws indexes
                // 8 and 9.
                if (indexTo > len) {
                    // Moving down before drawing puts the first row one lineHeight below the
                    // starting baseline.
                    baseline += lineHeight;
                    for (int i = indexFrom; i < len; i++) {
                        String temp = String.valueOf(text[i]);
                        canvas.drawText(temp, x, baseline, getPaint());
                        x += charSpacing;
                    }
                } else {
                    baseline += lineHeight;
                    for (int i = indexFrom; i < indexTo; i++) {
                        String temp = String.valueOf(text[i]);
                        canvas.drawText(temp, x, baseline, getPaint());
                        x += charSpacing;
                    }
                }
            } catch (Exception e) {
                // A failing row, such as one with text null, is printed and the next row is still
                // tried.
                e.printStackTrace();
            }

            line++;
        }
        // Restoring the advanced baseline makes every draw start from the same place.
        baseline = startBaseline;
    }
}
