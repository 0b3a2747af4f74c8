// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.selvilia.oteklibrary2.OtekLib;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter with a single selected row and, for multiple choice, a checked state per row.
 * A key mapped to the view id -1 binds no view: its "1" or "0" is the row's first checked state.
 * A selected or checked row has the selected background; an editable row's text is indented by
 * leftReserveDp, the room its background leaves for the check box.
 */
public class SelectedAdapter2 extends MySimpleListAdapter {

    private final Context m_context;
    private final int m_selectedBackground;
    private final boolean m_editable;
    private final int m_leftReserveDp;
    private final boolean[] m_checked;

    public SelectedAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to,
                            int listWidthDp, int rowHeightDp, int contentWidthDp, int background,
                            int selectedBackground, float heightRatio, Boolean editable, int leftReserveDp) {
        super(context, data, resource, from, to, listWidthDp, rowHeightDp, background, selectedBackground, heightRatio);
        m_context = context;
        m_selectedBackground = selectedBackground;
        m_editable = editable;
        m_leftReserveDp = leftReserveDp;
        m_checked = new boolean[data.size()];
        for (int column = 0; column < to.length; column++) {
            if (to[column] == -1) {
                for (int row = 0; row < data.size(); row++) {
                    m_checked[row] = "1".equals(String.valueOf(data.get(row).get(from[column])));
                }
            }
        }
    }

    public void setSelectedPosition(int position, boolean checked) {
        m_checked[position] = checked;
        notifyDataSetChanged();
    }

    public void setSelections(int[] selections) {
        for (int row = 0; row < m_checked.length && row < selections.length; row++) {
            m_checked[row] = selections[row] == 1;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        if (m_checked[position]) {
            row.setBackgroundResource(m_selectedBackground);
        }
        if (m_editable) {
            row.setPadding(OtekLib.convDpToPx(m_context, m_leftReserveDp), row.getPaddingTop(),
                    row.getPaddingRight(), row.getPaddingBottom());
        }
        return row;
    }
}
