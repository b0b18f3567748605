package com.zenvotro.androidtime;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvotro.common.DragListener;
import com.zenvotro.common.DragNDropAdapter;
import com.zenvotro.common.DragNDropListView;
import com.zenvotro.common.DropListener;
import com.zenvotro.common.RemoveListener;

import java.util.ArrayList;

/**
 * Lets the user reorder and disable field labels. FLM[i] is the index into DefaultFieldLabels of
 * the label at position i, or -1 if disabled. Both arrays are returned in the result.
 */
public class DragNDropListActivity extends ListActivity 
{
	private String[] FieldLabels;
	private String[] DefaultFieldLabels;
	private int[] FLM;
	
	/**
	 * This is static, so every instance of the activity shares the same disabled list.
	 */
	private static ArrayList<String> DisabledList;

	private boolean AlreadySaved = false;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dragndroplistview);
		
		// Expects FLM, FieldLabels and DefaultFieldLabels of equal length. The code after this
		// block reads FieldLabels either way.
		if(this.getIntent().getExtras() != null)
		{
		Bundle b=this.getIntent().getExtras();
		FLM = b.getIntArray("FLM");
		FieldLabels = b.getStringArray("FieldLabels");
		DefaultFieldLabels = b.getStringArray("DefaultFieldLabels");
		
		DisabledList = new ArrayList<String>(0);
		for(int i=0;i<FLM.length;i++)
		{
		 // -1 in FLM marks a disabled label.
		 if(FLM[i] == -1)
		 {
		  DisabledList.add(FieldLabels[i]);
		 } 
		}
		}//End If
		
		ArrayList<String> content = new ArrayList<String>(FieldLabels.length);
		for (int i = 0; i < FieldLabels.length; i++) 
			content.add(FieldLabels[i]);  
		setListAdapter(new DragNDropAdapter(this, new int[] { R.layout.dragitem }, new int[] { R.id.TextView01 }, content, DisabledList));
		//Simple DragNDrop listview.
		ListView lv = getListView();
		if (lv instanceof DragNDropListView)
		{
			((DragNDropListView) lv).setDropListener(mDropListener);
			((DragNDropListView) lv).setRemoveListener(mRemoveListener);
			((DragNDropListView) lv).setDragListener(mDragListener);
		} 
		
		lv.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
				public void onItemClick (AdapterView<?> listView, View view, int index, long id) 
				{
					TextView textview = (TextView) view.findViewById (R.id.TextView01);
					String clickedtext = (String) textview.getText();
					
					boolean IsListed = false;
					
					//Is the clickedtext on the disabled list
					for(int j=0;j<DisabledList.size();j++)
					{
						// Each click toggles the label. One on the disabled list becomes enabled
						// and yellow, otherwise it is added to the list and greyed.
						if(DisabledList.get(j).equals(clickedtext))
						{
							DisabledList.remove(j); // Pull it off - considered enabled
							textview.setTextColor(Color.YELLOW);// Item is enabled so set to default color yellow
							j=DisabledList.size();// Made it onto disabled list - don't add to disabled list
							IsListed = true;
						}
					}
					if(IsListed == false)
					{
					DisabledList.add(clickedtext);
					// Needs to be added to disabled list - gray it out
					textview.setTextColor(Color.GRAY);
					}

					DragNDropAdapter adapter = (DragNDropAdapter) listView.getAdapter();
					// The adapter is handed the updated list so it can redraw.
					adapter.UpdateDisabledList(DisabledList);
				}
			});

	}

	// Back key saves the result and closes the activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			SaveIfNeededAndExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() 
	{
		// Back already saves and sets AlreadySaved, so the result is only built once.
		if (isFinishing() && !AlreadySaved)
			SaveIfNeededAndExit(); // Just exit
		
		super.onStop();
	}

	@Override
	public void finish()
	{
		// The result is delivered at finish, so any other way out saves before it.
		if (!AlreadySaved)
			SaveIfNeededAndExit();
		else
			super.finish();
	}


	private void SaveIfNeededAndExit()
	{   
		Intent intent = new Intent();
		Bundle bundle= new Bundle();
		
		ListView listView = getListView();
		
		// This reads the order after any drags, straight from the list view.
		for (int j = 0; j < FieldLabels.length; j++)
		{
			FieldLabels[j] = listView.getItemAtPosition(j).toString();
		}
		
		// This is a round trip. Labels map to FLM, with enabled entries first. FLM then rebuilds
		// the labels, filling disabled slots with unused defaults.
		FLM = PopulateFLMFromFieldLabels(FieldLabels,DefaultFieldLabels);
		FieldLabels = PopulateFieldLabelsFromFLM(FLM,DefaultFieldLabels);
		
		bundle.putIntArray("FLM", FLM);
		bundle.putStringArray("FieldLabels", FieldLabels);
		
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		AlreadySaved = true;
		DragNDropListActivity.this.finish();
	} 

	/**
	 * Enabled entries take their default label. From the first -1 onward, slots take unused
	 * defaults in default order. With defaults {A,B,C}, FLM {2,0,-1} gives {C,A,B}.
	 */
	private String[] PopulateFieldLabelsFromFLM(int[] FLM,String[] DefaultFieldLabels)
	{
		String[] FieldLabels = new String[FLM.length];
		boolean[] done = new boolean[FLM.length];
		for(int i=0;i<FLM.length;i++)
		{
			done[i] = false;// Mark all OK for adding
		}
		
		for(int i=0;i<FLM.length;i++)
		{
			if(FLM[i] == -1)
			{// Terminate process as list is assumed to be ordered. No more FLM entries
				// remaing can be added
				for(int j=i;j<FLM.length;j++)//Go through rest and fill in empties with NOT DONE
				{
					boolean found = false;
					for(int k=0;k<FLM.length;k++)
					{
						if(done[k]==false)
						{
							FieldLabels[j] = DefaultFieldLabels[k];
							found = true;
							done[k] = true;
							k=FLM.length;// Move onto next one
						}
					}
					if(found == false)
					{
						// This is only reached when no unused default is left, e.g. when FLM
						// repeats an index.
						FieldLabels[j] = "";
					}
				}
				i=FLM.length;// Leave now Finished
				
			}
			else
			{
				FieldLabels[i] = DefaultFieldLabels[FLM[i]];
				done[FLM[i]] = true;//Mark done
			}
		}
		return FieldLabels;
	}
	
	/**
	 * Position i maps to the first default label equal to FieldLabels[i]. It becomes -1 if there
	 * is no match or the label is on DisabledList. Enabled entries are then moved ahead.
	 */
	private int[] PopulateFLMFromFieldLabels(String[] FieldLabels,String[] DefaultFieldLabels)
	{
		boolean found;
		// The length comes from the field FLM, so both label arrays must be at least that long.
		int[] FLM = new int[this.FLM.length];
		
		for(int i=0;i<FLM.length;i++)
		{
			found = false;
			for(int j=0;j<FLM.length;j++)
			{
				if(DefaultFieldLabels[j].equals(FieldLabels[i]))
				{
					FLM[i] = j;
					j=FLM.length;// Leave loop
					found = true;
				}
			}
			if (found == false)// Then must be disabled
			{
				FLM[i] = -1;
			}
		}
		
		// Also need to disable anything on the disabledList
		for(int i=0;i<FLM.length;i++)
		{
			if(FLM[i] != -1)// If not already disabled
			{
				for(int j=0;j<DisabledList.size();j++)
				{
					if(DisabledList.get(j).equals(DefaultFieldLabels[FLM[i]]))
					{
						FLM[i] = -1;// On disabled list... disable
						j = DisabledList.size();
					}
				}
			}
		}
		
		// Move enabled entries ahead of the disabled ones
		for(int i=0;i<FLM.length;i++)
		{
		// At the first -1, each later enabled entry is swapped into slot i and i advances, which
		// keeps their order. For example, {-1,3,-1,1} becomes {3,1,-1,-1}.
		if(FLM[i] == -1)
			{
				for(int j=i+1;j<FLM.length;j++)
				{
					if(FLM[j] != -1)
					{
						int tmp =FLM[j]; 
						FLM[j] = FLM[i];
						FLM[i] = tmp;
						i++;
					}
					
				}
				
				// One compaction pass is enough, so this ends the outer loop.
				i =FLM.length;
			}	
		}
		return FLM;
	}

	
	private DropListener mDropListener =
	new DropListener() 
	{
		public void onDrop(int from, int to) 
		{
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) 
			{
				((DragNDropAdapter)adapter).onDrop(from, to);
				getListView().invalidateViews();
			}
		}
	};

	private RemoveListener mRemoveListener =
	new RemoveListener() 
	{
		public void onRemove(int which) 
		{
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) 
			{
				((DragNDropAdapter)adapter).onRemove(which);
				getListView().invalidateViews();
			}
		}
	};
	
	private DragListener mDragListener =
	new DragListener() 
	{
		
		// ARGB with 0xe0 alpha, used as a mostly opaque tint while dragging.
		int backgroundColor = 0xe0103010;
		int defaultBackgroundColor;
		
		public void onDrag(int x, int y, ListView listView) 
		{
		}

		public void onStartDrag(View itemView) 
		{
			// The item is hidden while dragged and restored in onStopDrag.
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
		}

		public void onStopDrag(View itemView)
		{
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
		}
	};
    
}
