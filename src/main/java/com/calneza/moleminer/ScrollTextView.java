/*
 * Scrolls itself by posting itself every SCROLL_STEP_MILLIS and moving SCROLL_STEP_PIXELS each
 * time; startScroll begins the loop only once however often it is called, and pauseScroll ends it.
 */
package com.calneza.moleminer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line of text that scrolls from right to left without stopping. When the whole text has
 * passed, it starts again from the beginning.
 */
public class ScrollTextView extends TextView implements Runnable
{
	static final int SCROLL_STEP_PIXELS = 2;
	static final int SCROLL_STEP_MILLIS = 30;
	private boolean scrolling = false;

	public ScrollTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSingleLine();
		setEllipsize(null);
		setHorizontallyScrolling(true);
	}

	public void startScroll()
	{
		if (!scrolling)
		{
			scrolling = true;
			postDelayed(this, SCROLL_STEP_MILLIS);
		}
	}

	/**
	 * Stops where the text is, so the next startScroll carries on from there.
	 */
	public void pauseScroll()
	{
		scrolling = false;
		removeCallbacks(this);
	}

	@Override
	public void run()
	{
		if (scrolling)
		{
			int x = getScrollX() + SCROLL_STEP_PIXELS;
			// Once the scroll passes the text's full width the text has left the view, so it
			// restarts at 0: a 300-pixel text returns to 0 after 151 steps.
			if (x > getPaint().measureText(getText().toString()))
				x = 0;
			scrollTo(x, 0);
			postDelayed(this, SCROLL_STEP_MILLIS);
		}
	}
}
