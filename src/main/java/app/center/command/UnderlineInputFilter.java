/*
 * Rejects an entire insertion when the inserted text carries any UnderlineSpan by returning an
 * empty string. Otherwise it returns null, which InputFilter treats as accepting the source
 * unchanged.
 */
package app.center.command;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

/**
 * 输入框禁止带下划线样式的输入
 */
public class UnderlineInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
		
		SpannableString	sp = new SpannableString(source);
		Object[]	spans = sp.getSpans(0, sp.length(), Object.class);
		if( spans != null )
		{
			for( Object o : spans ) {
				if( o instanceof UnderlineSpan )
					return "";
			}
		}
		
		return null;
	}

}
