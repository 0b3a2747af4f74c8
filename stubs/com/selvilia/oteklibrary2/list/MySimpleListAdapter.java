// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2.list;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvilia.oteklibrary2.OtekLib;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A SimpleAdapter whose rows are rowHeightDp high, with one selected row on its own background
 * and an optional keyword coloured in one column.
 */
public class MySimpleListAdapter extends SimpleAdapter {

    private final Context m_context;
    private final int[] m_to;
    private final int m_rowHeightDp;
    private final int m_background;
    private final int m_selectedBackground;
    private int m_selectedPosition = -1;
    private int m_highlightColumn = -1;
    private String m_keyword = "";
    private int m_foregroundColor;
    private int m_backgroundColor;

    public MySimpleListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                               int[] to, int rowWidthDp, int rowHeightDp, int background, int selectedBackground,
                               float factor) {
        super(context, data, resource, from, to);
        m_context = context;
        m_to = to;
        m_rowHeightDp = rowHeightDp;
        m_background = background;
        m_selectedBackground = selectedBackground;
    }

    public void setSelectedPosition(int position) {
        m_selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setHighlightedKeyword(int column, String keyword, int foregroundColor, int backgroundColor) {
        m_highlightColumn = column;
        m_keyword = keyword;
        m_foregroundColor = foregroundColor;
        m_backgroundColor = backgroundColor;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.getLayoutParams().height = OtekLib.convDpToPx(m_context, m_rowHeightDp);
        row.setBackgroundResource(position == m_selectedPosition ? m_selectedBackground : m_background);
        if (m_highlightColumn >= 0 && m_highlightColumn < m_to.length && m_keyword.length() > 0) {
            TextView column = (TextView) row.findViewById(m_to[m_highlightColumn]);
            String text = column.getText().toString();
            SpannableString spannable = new SpannableString(text);
            // Matched as SQL LIKE matches: letters in either case.
            String lowerText = text.toLowerCase(Locale.ROOT);
            String lowerKeyword = m_keyword.toLowerCase(Locale.ROOT);
            int start = lowerText.indexOf(lowerKeyword);
            while (start >= 0) {
                int end = start + lowerKeyword.length();
                spannable.setSpan(new ForegroundColorSpan(m_foregroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new BackgroundColorSpan(m_backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = lowerText.indexOf(lowerKeyword, end);
            }
            column.setText(spannable);
        }
        return row;
    }
}
