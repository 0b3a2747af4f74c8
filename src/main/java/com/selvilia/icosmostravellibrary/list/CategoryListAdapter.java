package com.selvilia.icosmostravellibrary.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.selvilia.icosmostravellibrary.R;
import com.selvilia.oteklibrary2.OtekLib;

import java.util.List;
import java.util.Map;

/**
 * The lesson list: "Source" is the row's text and "Category" (a category id) gets the lesson
 * icon. The selected row has its own background; rows from the start-disabled row on look
 * locked but stay clickable, so the tap can show the buy prompt.
 */
public class CategoryListAdapter extends SimpleAdapter {

	private final Context m_context;
	private final int m_iRowHeightDp;
	private final int m_iBackground;
	private final int m_iSelectedBackground;
	private int m_iSelectedPosition = -1;
	private int m_iStartDisabledRow = Integer.MAX_VALUE;

	public CategoryListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
							   int[] to, int iSizeDp, int iRowHeightDp, int iBackground, int iSelectedBackground,
							   float fFactor) {
		super(context, data, resource, from, to);
		m_context = context;
		m_iRowHeightDp = iRowHeightDp;
		m_iBackground = iBackground;
		m_iSelectedBackground = iSelectedBackground;
	}

	public void setSelectedPosition(int position) {
		m_iSelectedPosition = position;
		notifyDataSetChanged();
	}

	public void setStartDisabledRow(int row) {
		m_iStartDisabledRow = row;
		notifyDataSetChanged();
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		v.setImageResource(R.drawable.lesson_icon);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		row.getLayoutParams().height = OtekLib.convDpToPx(m_context, m_iRowHeightDp);
		row.setBackgroundResource(position == m_iSelectedPosition ? m_iSelectedBackground : m_iBackground);
		row.setAlpha(position >= m_iStartDisabledRow ? 0.4f : 1.0f);
		return row;
	}
}
