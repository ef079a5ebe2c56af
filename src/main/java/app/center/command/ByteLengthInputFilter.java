/*
 * Limits an EditText's content by encoded byte length rather than character count. filter builds
 * the text as it would look after the edit and measures it with String.getBytes() in the default
 * charset. It then drops one trailing character of the insertion per round until the result fits,
 * or returns an empty string when nothing fits.
 */
package app.center.command;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * EditText 字节长度过滤器（按输入内容所占字节数限制长度）
 * 用法：
 * editText.setFilters(new InputFilter[] {new ByteLengthInputFilter(20)});
 */
public class ByteLengthInputFilter implements InputFilter {

	public final int maxBytes;

	public ByteLengthInputFilter(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		boolean tooLong;
		do {
			SpannableStringBuilder sb = new SpannableStringBuilder(dest);
			sb.replace(dstart, dend,
					source.subSequence(start, end));
			tooLong = sb.toString().getBytes().length > maxBytes;
			if (tooLong) {
				if (end <= start) {
					return "";
				}
				// 超出长度时去掉末尾一个字符后重新计算
				end--;
				source = source.subSequence(start, end);
			}
		} while (tooLong);

		return source;
	}
}
