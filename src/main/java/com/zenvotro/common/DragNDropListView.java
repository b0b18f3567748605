package com.zenvotro.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new position. A row is dragged once the finger moves
 * further than the touch slop after pressing it; on release the drop listener gets the row's old
 * and new positions. A touch that does not move stays a click.
 */
public class DragNDropListView extends ListView 
{
	private int mStartPosition = INVALID_POSITION;
	private int mDownY;
	private boolean mDragging = false;
	private View mDragView;
	private final int mTouchSlop;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	public DragNDropListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) 
	{
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) 
	{
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) 
	{
		mDragListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (ev.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
				mStartPosition = pointToPosition(x, y);
				mDownY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && mStartPosition != INVALID_POSITION && Math.abs(y - mDownY) > mTouchSlop) 
				{
					mDragging = true;
					mDragView = getChildAt(mStartPosition - getFirstVisiblePosition());
					// The list's own press and scroll handling stops here.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					if (mDragListener != null && mDragView != null)
						mDragListener.onStartDrag(mDragView);
				}
				if (mDragging) 
				{
					if (mDragListener != null)
						mDragListener.onDrag(x, y, this);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) 
				{
					mDragging = false;
					if (mDragListener != null && mDragView != null)
						mDragListener.onStopDrag(mDragView);
					int to = pointToPosition(x, y);
					if (to == INVALID_POSITION)
						to = (y < 0) ? getFirstVisiblePosition() : getLastVisiblePosition();
					if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null)
						mDropListener.onDrop(mStartPosition, to);
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
