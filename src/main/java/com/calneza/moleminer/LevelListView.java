package com.calneza.moleminer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class LevelListView extends ExpandableListView implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, View.OnTouchListener
{
	public LevelsDialog dlg;
	public boolean touchedChevronArea;

	public LevelListView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		
		// The group indicator is drawn in the leftmost 24 pixels.
		this.setIndicatorBounds(0, 24);
		setOnChildClickListener(this);
		setOnGroupClickListener(this);
		setOnTouchListener(this);
    }
	
	@Override
	public boolean onTouch(View view, MotionEvent ev)
	{
		// Set before the click is dispatched: a touch in the leftmost 24 pixels, where the chevron
		// is drawn, opens the details. Returning false lets the list still handle the touch.
		this.touchedChevronArea = (ev.getX() < 24);
		return false;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		Object o = getExpandableListAdapter().getChild(groupPosition, childPosition);
		if (o instanceof Level)
		{
			if (this.touchedChevronArea || ((Level)o).isLevelLocked())
				dlg.onLevelDetailsClicked((Level)o);
			else
				dlg.onLevelPlayClicked((Level)o);
		}
		else
			dlg.onNonLevelItemClicked(groupPosition, childPosition);

		// true marks the child click as handled.
		return true;    
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		// false lets the default expand and collapse happen.
		return false;
	}

}
