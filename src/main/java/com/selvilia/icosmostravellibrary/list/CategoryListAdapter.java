package com.selvilia.icosmostravellibrary.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvilia.icosmostravellibrary.R;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;

import java.util.List;
import java.util.Map;

/**
 * The lesson list: "Source" is the row's text and "Category" (a category id) gets the lesson
 * icon. Rows from the start-disabled row on look locked but stay clickable, so the tap can show
 * the buy prompt.
 */
public class CategoryListAdapter extends MySimpleListAdapter {

	/**
	 * MAX_VALUE greys no row until setStartDisabledRow is called.
	 */
	private int m_iStartDisabledRow = Integer.MAX_VALUE;

	public CategoryListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
							   int[] to, int iSizeDp, int iRowHeightDp, int iBackground, int iSelectedBackground,
							   float fFactor) {
		super(context, data, resource, from, to, iSizeDp, iRowHeightDp, iBackground, iSelectedBackground, fFactor);
	}

	public void setStartDisabledRow(int row) {
		m_iStartDisabledRow = row;
		// Redraws the rows that are already shown with the new limit.
		notifyDataSetChanged();
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// Every row gets the same icon, whatever the category id is.
		v.setImageResource(R.drawable.lesson_icon);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// Alpha is set both ways because a recycled row keeps the alpha it was last given.
		row.setAlpha(position >= m_iStartDisabledRow ? 0.4f : 1.0f);
		return row;
	}
}
