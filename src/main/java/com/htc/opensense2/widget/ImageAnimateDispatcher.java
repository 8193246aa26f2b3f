/*
 * Turns begin and end calls into single listener callbacks. setAnimateBegin and setAnimateEnd keep
 * a count of running animations, and each doDispatch call fires onAnimateBegin once when the count
 * rises above zero and an end callback once when it drops back. A pending screen-rotation begin
 * takes priority over the count.
 */
package com.htc.opensense2.widget;

public class ImageAnimateDispatcher
{
	private final static String	LOG_TAG = ImageAnimateDispatcher.class.getSimpleName();
	
	private int                  mIndex = -1;
	private int		  		    mScrollState = 0;
	private boolean              mIsIndexChange  = false;
	private int                  mAnimate = 0;
	private boolean              mIsAnimating  = false;
	private boolean              mIsSRotateBegin = false;
	private boolean              mIsSRotateEnd = false;
	private boolean              mIsSRotating  = false;
	private IImageAnimateListener mListener = null;
	
	public void
		setListener(IImageAnimateListener listener)
	{
		mListener = listener;
	}
	
	public void
		setIndex(int nIndex)
	{
		mIndex = nIndex;
	}
	
	public void
		setScreenRotateBegin()
	{
		mIsSRotateBegin = true;
	}
	
	public void
		setAnimateBegin()
	{
		// Example: two begins and one end leave 1, so doDispatch still reports animating; an extra
		// end is clamped to 0.
		mAnimate++;
	}
	
	public void
		setAnimateEnd()
	{
		if ((--mAnimate)<0)
		{
			mAnimate = 0;
		}
	}
	
	public void
		doDispatch()
	{
		if (mListener != null)
		{
			// At most one callback fires per call, with rotation checked before the animation
			// count.
			if (true == mIsSRotateBegin)
			{
				mIsSRotateBegin = false;
				mIsSRotating = true;
				mListener.onAnimateBegin();
			}
			else if (true == mIsSRotating && true == mIsSRotateEnd)
			{
				mIsSRotating = false;
				mIsSRotateEnd = false;
				mListener.onAnimateEnd();
			}
			else if (mAnimate>0)
			{
				if (!mIsAnimating)
				{
					mListener.onAnimateBegin();
					mIsAnimating = true;
				}
			}
			else
			{
				if (true == mIsAnimating)
				{
					if (!mIsIndexChange)
					{
						mListener.onAnimateEnd();
					}
					else
					{
						mListener.onAnimateEndSwitched();
						mIsIndexChange = false;
					}
					mIsAnimating = false;
				}
			}
		}
	}
}
