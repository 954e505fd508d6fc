package com.rallerel.vadim.sales_system;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps a field a decimal number with at most digitsBefore digits before the point and digitsAfter
 * digits after it; null means no limit. A leading minus is allowed. An edit that would break this
 * is dropped, so the field keeps its old text.
 */
class DecimalInputFilter implements InputFilter {

    private final Pattern pattern;

    DecimalInputFilter(Integer digitsBefore, Integer digitsAfter) {
        pattern = Pattern.compile("-?\\d" + limit(digitsBefore) + "(\\.\\d" + limit(digitsAfter) + ")?");
    }

    private static String limit(Integer digits) {
        return digits == null ? "*" : "{0," + digits + "}";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return pattern.matcher(result).matches() ? null : "";
    }
}
