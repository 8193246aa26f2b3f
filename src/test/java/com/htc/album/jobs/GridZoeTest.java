/*
 * Checks that the grid scene plays a Zoe video's preview inside that video's own cell. The clip is
 * registered with Robolectric's ShadowMediaPlayer and a create listener keeps the shadow of the
 * player the app makes. Once the album grid is open, the test checks that the playback TextureView
 * sits in the video's cell. It then hands over a surface and waits until the player has started,
 * is muted, and the view is fully opaque.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;

import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A Zoe video in an album's grid plays its preview in its own cell (the grid scene's Zoe player). */
@RunWith(RobolectricTestRunner.class)
public class GridZoeTest {

    @Test
    public void zoeVideoPreviewPlaysInItsGridCell() throws Exception {
        File dir = AlbumGrid.album("Zoe");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        File clip = ZoeVideoTest.zoeVideo(new File(dir, "VIDEO0001.mp4"), 320, 320);
        VideoTest.decodable(clip, 320, 240);
        // the host's media player knows the clip (3 s); the test keeps the player the app makes
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The lambda needs an effectively final holder, so the player is captured through an
        // AtomicReference. The listener is set before the host and grid start, so the app's player
        // is caught when it is made.
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
        AlbumGrid.startHost(2);

        // the grid's player puts a playback view into the Zoe video's cell
        Activity a = AlbumGrid.openGrid(dir);
        AdapterView<?> grid = AlbumGrid.grid(a);
        int pos = ItemAppsTest.positionOf(a, clip);
        GalleryMedia media = (GalleryMedia) grid.getAdapter().getItem(pos);
        assertTrue(media.isVideo() && media.isZoe());
        AlbumGrid.waitFor(() -> a.getWindow().getDecorView().findViewById(com.htc.album.R.id.playback_texture_view) != null);
        TextureView tv = a.getWindow().getDecorView().findViewById(com.htc.album.R.id.playback_texture_view);
        assertNotNull(tv);
        // getChildAt takes a child index, not an adapter position, so the first visible position
        // is subtracted.
        View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
        assertSame(tv, cell.findViewById(com.htc.album.R.id.playback_texture_view));

        // its surface arrives (as a hardware window gives it): the clip plays into it, muted, and the view shows
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), tv.getWidth(), tv.getHeight());
        // Right after the surface arrives the view is still fully transparent. It is expected to
        // become opaque only once playback has started.
        assertEquals(0f, tv.getAlpha(), 0f);
        AlbumGrid.waitFor(() -> player.get() != null && player.get().getState() == ShadowMediaPlayer.State.STARTED && tv.getAlpha() == 1f);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        assertEquals(DataSource.toDataSource(clip.getPath()), player.get().getDataSource());
        // Left and right volumes of 0 are how muted playback shows on the shadow player.
        assertEquals(0f, player.get().getLeftVolume(), 0f);
        assertEquals(0f, player.get().getRightVolume(), 0f);
        assertEquals(1f, tv.getAlpha(), 0f);
    }
}
