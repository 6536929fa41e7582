package com.prinotor.android.ParkingSMS.UI;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts digits with at most one decimal separator ('.' or ',') and at most digitsAfterPoint
 * digits after it; any edit that would give other text is refused.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final Pattern pattern;

	public DecimalDigitsInputFilter(int digitsAfterPoint) {
		pattern = Pattern.compile("[0-9]*([.,][0-9]{0," + digitsAfterPoint + "})?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		return pattern.matcher(result).matches() ? null : "";
	}
}
