/*
 * Lists keyword search history rows from a cursor in one of two modes. Normal mode shows each
 * keyword with the first occurrence of the current search keyword coloured red. Delete mode shows
 * a checkbox per row, tagged with the row's _id. Selection is the mbSelectAll flag together with a
 * set of individually ticked ids, and each change writes a count to SearchAtlanActivity's
 * mtvSelected label. Switching mode, select-all and deletion all re-attach an adapter so that
 * visible rows are bound again with the new state.
 */
package com.solronix.fineremocon.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.finemileagelog.R;
import com.solronix.finemileagelog.SearchAtlanActivity;
import com.solronix.finemileagelog.database.HistoryProvider;

import java.util.HashSet;

public class HistoryListView extends ListView {
	private Context mContext;
	public boolean mbDeleteMode = false;
	public boolean mbSelectAll = false;
	/**
	 * Holds _id values as strings; being a set, ticking the same row twice keeps one entry.
	 */
	private HashSet<String> _selectedItemSet = new HashSet<String>();
	/**
	 * Never null, because changeCursor maps a null keyword to "".
	 */
	private String _keyword = "";
	private KeywordHistoryAdapter _keywordListAdapter;
	
	public void setCheckAll(boolean check, Cursor cursor)
	{
		if(check)
		{
			mbSelectAll = true;
			// The count is the cursor's row count, so 12 history rows show "선택 12".
			SearchAtlanActivity.getInstance().mtvSelected.setText("선택 "+cursor.getCount());
		}
		else
		{
			mbSelectAll = false;
			SearchAtlanActivity.getInstance().mtvSelected.setText("선택 0");
		}
		// Clearing the ids and setting the adapter again makes every visible row re-bind, so all
		// checkboxes follow the new select-all state.
		_selectedItemSet.clear();
		setAdapter(_keywordListAdapter);
	}
	
	public HistoryListView(Context context) {
		super(context);
		initView(context);
	}
	
	public HistoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public HistoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context context) {
		mContext = context;
	}
	
	public void changeCursor(String keyword, Cursor cursor) {
		if (keyword == null) {
			_keyword = "";
		} else {
			_keyword = keyword;
		}
		// The first call creates and attaches the adapter; later calls swap the cursor through
		// CursorAdapter.changeCursor, which closes the previous cursor.
		if (_keywordListAdapter == null) {
			_keywordListAdapter = new KeywordHistoryAdapter(getContext(), cursor);
			this.setAdapter(_keywordListAdapter);
		} else {
			_keywordListAdapter.changeCursor(cursor);
		}
	}
	
	public class KeywordHistoryAdapter extends CursorAdapter {
		public KeywordHistoryAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		public KeywordHistoryAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			// The layout is fixed when a row is inflated, so a mode switch depends on
			// setDeleteMode attaching a fresh adapter.
			if (mbDeleteMode)
			{
				view = mInflater.inflate(R.layout.search_key_history_delete_item, parent, false);
			}
			else
			{
				view = mInflater.inflate(R.layout.search_key_history_item, parent, false);
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String keyword = cursor.getString(cursor.getColumnIndex("KEYWORD"));
			if (mbDeleteMode)
			{
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				CheckBox text_keyword = (CheckBox) view.findViewById(R.id.check_delete);
				text_keyword.setText(keyword);
				// The row id rides on the checkbox so the click handler knows which row to add or
				// remove.
				text_keyword.setTag(id);
				text_keyword.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						if(cb.isChecked())
						{
							if(!_selectedItemSet.contains((String)cb.getTag()))
							{
								_selectedItemSet.add((String)cb.getTag());
							}
						}
						else
						{
							if(mbSelectAll)
							{
								// Select-all ends with this untick: every other row stays picked one by one.
								mbSelectAll = false;
								// This walks the adapter's cursor and adds every id, and the
								// unticked one is then removed below. For example, with 5 rows the
								// set ends with 4 ids and the label shows "선택 4".
								Cursor all = getCursor();
								for (all.moveToFirst(); !all.isAfterLast(); all.moveToNext())
									_selectedItemSet.add(all.getString(all.getColumnIndex("_id")));
							}
							if(_selectedItemSet.contains((String)cb.getTag()))
							{
								_selectedItemSet.remove((String)cb.getTag());
							}
						}
						SearchAtlanActivity.getInstance().mtvSelected.setText("선택 "+_selectedItemSet.size());
					}
				});
				if(mbSelectAll)
				{
					// While select-all is on, the set stays empty, so the flag alone marks every
					// row checked.
					text_keyword.setChecked(true);
				}
				else
				{
					if(_selectedItemSet.contains(id))
					{
						text_keyword.setChecked(true);
					}
					else
					{
						text_keyword.setChecked(false);
					}
				}
			}
			else
			{
				TextView text_keyword = (TextView) view.findViewById(R.id.tv_keyword);
				// Only the first match is coloured. With keyword "seoul station" and _keyword
				// "station", loc is 6, giving "seoul " plus red "station" plus "". An empty
				// _keyword gives loc 0 and an empty red span, so the text looks unchanged.
				int loc = keyword.indexOf(_keyword);
				if (loc >= 0) {
					SpannableStringBuilder oldString = new SpannableStringBuilder(keyword.substring(0, loc));
					SpannableStringBuilder selected = new SpannableStringBuilder(_keyword);
					selected.setSpan(new ForegroundColorSpan(Color.RED), 0, _keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableStringBuilder oldString2 = new SpannableStringBuilder(keyword.substring(loc + _keyword.length(), keyword.length()));
					
					oldString.append(selected);
					oldString.append(oldString2);
					text_keyword.setText(oldString);
				} else {
					text_keyword.setText(keyword);
				}
			}
			
		}

	}
	
	public void setDeleteMode(boolean deleteMode, Cursor cursor) {
		// Leaving delete mode drops all selection state; entering it keeps the set, which the last
		// exit already cleared.
		if (deleteMode) {
			mbDeleteMode = true;
		} else {
			mbDeleteMode = false;
			mbSelectAll = false;
			_selectedItemSet.clear();
		}
		_keyword = "";
		_keywordListAdapter =  new KeywordHistoryAdapter(getContext(), cursor);
		this.setAdapter(_keywordListAdapter);
	}
	
	public void deleteItems(Cursor cursor)
	{
		// The ids are copied out before the set is cleared, because the provider call needs them
		// afterwards.
		String[] deleteArr = new String[_selectedItemSet.size()];
		_selectedItemSet.toArray(deleteArr);
		_selectedItemSet.clear();
		HistoryProvider.getInstance(mContext).deleteSearchHistory(deleteArr);
		_keyword = "";
		// The cursor comes from the caller and is shown as the list after the deletion.
		_keywordListAdapter =  new KeywordHistoryAdapter(getContext(), cursor);
		this.setAdapter(_keywordListAdapter);
	}
}
