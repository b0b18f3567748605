/*
 * Backs a reorderable list of strings by drawing each string as a row and editing that same list
 * on remove and drop callbacks. The content list is kept by reference, so changes made here show
 * up in the caller's list and the reverse. A row is drawn yellow, or gray when its text equals any
 * entry in the disabled list.
 */
package com.zenvotro.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Custom adapter that implements DragNDrop and RemoveListener for modifying
 * our custom ListView. 
 *
 */
public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener
{
	private ArrayList<String> mContent;
	private ArrayList<String> mDisabledList;
	
	private int[] mIds;
	private int[] mLayouts;
	private LayoutInflater mInflater;
	
	/**
	 * Constructor using the default single text item layout.
	 * 
	 * @param context
	 */
	public DragNDropAdapter(Context context, ArrayList<String> content, ArrayList<String> DisabledList)
	{
		mDisabledList = DisabledList;
		// Uses the platform's one-line row layout and its built-in text view.
		init(context, new int[]{android.R.layout.simple_list_item_1}, new int[]{android.R.id.text1}, content);
	}

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content, ArrayList<String> DisabledList)
	{
		mDisabledList = DisabledList;
		init(context, itemLayouts, itemIDs, content);
	}
	
	private void init(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content)
	{
		mInflater = LayoutInflater.from(context);
		mIds = itemIDs;
		mLayouts = itemLayouts;
		mContent = content;
	}

	@Override
	public int getCount() 
	{
		return mContent.size();
	}

	@Override
	public String getItem(int position)
	{
		return mContent.get(position);
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		
		// Rows are recycled. A view is inflated only when none is offered, and its TextView is
		// cached in a ViewHolder tag so that later reuse skips the lookup. Only the first layout
		// and the first id are ever used.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(mLayouts[0], null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(mIds[0]);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.text.setText(mContent.get(position));
		
		boolean Disabled = false;
		
		// This is a linear scan of the disabled list. An empty list leaves every row yellow.
		for(int i=0;i<mDisabledList.size();i++)
		{
			if(mContent.get(position).equals(mDisabledList.get(i)))
			{
				Disabled = true;
				// Moves the index past the end so the loop stops after the first match.
				i = mDisabledList.size();
			}
		}
		
		if(!Disabled)
		{
			holder.text.setTextColor(Color.YELLOW);
		}
		else
		{
			holder.text.setTextColor(Color.GRAY);
		}
		
		return convertView;
	}
	
	/**
	 * Call when elements are added or deleted from the list.  
	 */
	public void UpdateDisabledList(ArrayList<String> newDisabledList)
	{
		// Only the reference is swapped. Rows take the new colors the next time getView draws
		// them.
		mDisabledList = newDisabledList;
	}
	
	@Override
	public void onRemove(int which) 
	{
		// Indexes outside the list are ignored, so the content stays as it was.
		if (which < 0 || which >= mContent.size()) return;
		mContent.remove(which);
	}

	@Override
	public void onDrop(int from, int to) 
	{
		// Removing first shifts later items to the left, so "to" counts positions in the shortened
		// list. For example, with [A, B, C], moving from 0 to 2 gives [B, C] and then [B, C, A].
		String temp = mContent.get(from);
		mContent.remove(from);
		mContent.add(to, temp);
	}
	
	static class ViewHolder 
	{
		TextView text;
	}
}
