package com.zenvotro.common;

/**
 * Interface to allow for different drop listeners to implement the DragNDropListView
 * 
 * 
 */
public interface DropListener 
{

	/**
	 * The item at position from ends up at position to.
	 */
	public void onDrop(int from, int to);

}
