package com.zenvotro.common;

import android.view.View;
import android.widget.ListView;

/**
 * Interface for various listeners for customizing the draganddrop list. 
 * 
 * 
 */
public interface DragListener 
{
	public void onDrag(int x, int y, ListView listView);

	/**
	 * The start and stop callbacks each receive the dragged row's view.
	 */
	public void onStartDrag(View itemView);

	public void onStopDrag(View itemView);
}
