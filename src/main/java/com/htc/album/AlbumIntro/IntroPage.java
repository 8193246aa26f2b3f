package com.htc.album.AlbumIntro;

import com.htc.album.AlbumIntro.widgets.PageViewer;

/**
 * Concrete PageViewer with no additions, so the abstract viewer can be instantiated.
 */
public class IntroPage extends PageViewer {
}
