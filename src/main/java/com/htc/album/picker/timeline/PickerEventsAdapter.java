/*
 * Adapter for the picker's event timeline: a single level, cache key "events", and display-name
 * updates through the timeline's name handler. Section labels come from
 * EventsAdapter.createSections.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.EventsAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.modules.collection.CollectionManager;

public class PickerEventsAdapter extends PickerTimelimeBaseAdapter {

    public PickerEventsAdapter(Activity context, Handler bg, int sort, int display, Bundle info, CollectionManager<? extends AlbumCollection> manager) {
        super(context, bg, sort, display, info, manager);
        mNameUpdateListener = new TimelineAdapter.TimelineDisplayNameUpdateHandler();
    }

    @Override
    public String getIdentity() {
        return "PickerEventsAdapter";
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    protected String getCacheUID() {
        return "events";
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Sections and positions map one-to-one in both directions, so section 3 is position 3 and
        // position 3 is section 3.
        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        Object[] sections;

            sections = EventsAdapter.createSections(mContext, this);

        return sections;
    }
}
