/*
 * Limits input to a weighted length of 12: each character matched by the filter's pattern counts
 * two, every other character one. An insertion that would exceed the limit is rejected whole
 * instead of being cut down to fit.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosterNameEdit extends AppCompatEditText {
    public PosterNameEdit(Context context) {
        super(context);
        init();
    }

    public PosterNameEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PosterNameEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFilters(new InputFilter[]{new NameLengthFilter(12)});
    }

    private class NameLengthFilter implements InputFilter {
        int MAX_EN;
        String regEx = "[\\u4e00-\\u9fa5]";

        public NameLengthFilter(int maxEn) {
            MAX_EN = maxEn;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Weighs the current text less the span the insertion replaces, and the whole
            // insertion. Example: 5 matched characters give 10; typing one ASCII character makes 11
            // and is accepted; typing a matched one makes 12, still accepted; anything more is
            // rejected.
            String replaced = dest.subSequence(dstart, dend).toString();
            int contentLength = dest.toString().length() + getChineseCount(dest.toString()) - replaced.length() - getChineseCount(replaced);
            int sourceLength = source.toString().length() + getChineseCount(source.toString());
            if (contentLength + sourceLength > MAX_EN) {
                // Returning an empty string makes the EditText insert nothing, so a long paste is
                // dropped entirely.
                return "";
            } else {
                return source;
            }
        }

        private int getChineseCount(String str) {
            int count = 0;
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(str);
            while (matcher.find()) {
                // The pattern has no groups, so groupCount is 0 and this loop adds exactly one per
                // match, which counts the matched characters.
                for (int j = 0; j <= matcher.groupCount(); j++) {
                    count++;
                }
            }
            return count;
        }
    }
}
