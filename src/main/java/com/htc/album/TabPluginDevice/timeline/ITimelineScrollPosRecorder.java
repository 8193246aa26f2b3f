/*
 * Declares a store of scroll positions, each a first position and offset keyed by a time string.
 */
package com.htc.album.TabPluginDevice.timeline;

public interface ITimelineScrollPosRecorder {
	public void resetRecords();
	public void removeRecord(String strTime);
	public void setScrollPosRecord(String strTime, int nFirstPos, int nOffset);
	public TimelineScrollPosRecorder.ScrollPosRecord getScrollPosRecord(String strTime);
}
