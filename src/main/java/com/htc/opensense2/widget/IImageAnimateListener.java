/*
 * Callbacks that ImageAnimateDispatcher fires when image animation or screen rotation begins and
 * ends.
 */
package com.htc.opensense2.widget;

public interface IImageAnimateListener
{
	public void
		onAnimateBegin();
	public void
		onAnimateEnd();
	public void
		onAnimateEndSwitched();
}
