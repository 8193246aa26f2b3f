package com.htc.album.AlbumIntro;

import android.content.Context;

import com.htc.album.AlbumIntro.widgets.PageViewer;

/**
 * Concrete PageViewer with no additions beyond its constructor, so the abstract viewer can be
 * instantiated.
 */
public class IntroPage extends PageViewer {
	public IntroPage(Context context) {
		super(context);
	}
}
