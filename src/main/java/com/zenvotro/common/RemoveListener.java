package com.zenvotro.common;

/**
 * Interface to allow for different remove listeners to implement the DragNDropListView
 */
public interface RemoveListener 
{

	/**
	 * The item at position which is removed.
	 */
	public void onRemove(int which);

}
