/*
 * Checks the rules of moving files: a name already taken in the target, storage with no free
 * blocks, and illegal folder names. Each move is requested through MoveTest.askMove and run by
 * building FileOperationService directly with that request. Its outcome is read from the
 * execute_result extra of the finish broadcast. The name rule is tested by calling
 * FileOperationHelper.hasIllegalChars directly.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;

import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The copy/move rules: a name taken in the target folder, a full storage, illegal folder names. */
@RunWith(RobolectricTestRunner.class)
public class CopyRulesTest {

    /**
     * Clears earlier broadcasts first, because MoveTest.broadcast returns the first match, which
     * would otherwise be the previous move's finish intent.
     */
    private static Intent runMove(Activity grid, File item, File target) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Intent request = MoveTest.askMove(grid, item, target);
        // The service is created and given the request with flags 0 and start id 1.
        Robolectric.buildService(FileOperationService.class, request).create().startCommand(0, 1);
        assertTrue("no finish broadcast", AlbumGrid.waitFor(() -> MoveTest.broadcast("com.htc.intent.action.gallery_fileoperationfinish") != null));
        return MoveTest.broadcast("com.htc.intent.action.gallery_fileoperationfinish");
    }

    @Test
    public void takenNameGetsANumberFullStorageRefusesAndIllegalNamesAreCaught() throws Exception {
        File dir = AlbumGrid.album("Trip");
        File a = AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        File b = AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        File target = AlbumGrid.album("Best");
        File taken = AlbumGrid.jpeg(target, "a.jpg", Color.BLUE);
        // The size is kept to show that the file already in the target is left untouched by the
        // move.
        long takenSize = taken.length();
        AlbumGrid.startHost(3);
        Activity grid = AlbumGrid.openGrid(dir);

        // a.jpg exists in the target: the moved file gets the next free name, the other stays as it was
        Intent finish = runMove(grid, a, target);
        // This successful move reports 427360; the full-storage case below must report anything
        // else.
        assertEquals(427360, finish.getIntExtra("execute_result", 0));
        // The free name puts the number 1 in parentheses before the extension.
        File numbered = new File(target, "a(1).jpg");
        assertTrue(java.util.Arrays.toString(target.list()), numbered.exists());
        assertFalse(a.exists());
        assertEquals(takenSize, taken.length());
        assertTrue(AlbumGrid.waitFor(() -> AlbumGrid.rows("_data = ?", numbered.getPath()) == 1));

        // no free block on the storage: the move is refused, nothing is written
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
        finish = runMove(grid, b, target);
        assertNotEquals(427360, finish.getIntExtra("execute_result", 0));
        // Both the source staying in place and no b.jpg in the target show that nothing was
        // written.
        assertTrue(b.exists());
        assertFalse(new File(target, "b.jpg").exists());

        // the folder-name rule: any of \ / : * ? " < > | . or a blank name is refused
        assertTrue(FileOperationHelper.hasIllegalChars("a.b"));
        assertTrue(FileOperationHelper.hasIllegalChars("x:y"));
        assertTrue(FileOperationHelper.hasIllegalChars("   "));
        // Spaces inside or around a name are allowed; only a name made entirely of blanks is
        // refused.
        assertFalse(FileOperationHelper.hasIllegalChars(" Trip 2 "));
    }
}
