/*
 * Copies the Activity menu, result and back-key callbacks so a host can forward them to a
 * delegate. The boolean results keep the meaning of the matching Activity methods. onBackPressed
 * is void on Activity but returns a boolean here, which lets the caller tell whether the delegate
 * dealt with the key.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface IActivityEnvironmentPass {
    /*
     * @see android.app.Activity#onCreateContextMenu(ContextMenu, View, ContextMenuInfo)
     */
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    /**
     * Same contract as Activity.onContextItemSelected: a true result reports that the selection
     * was consumed.
     */
    boolean onContextItemSelected(MenuItem item);

    /*
     * @see android.app.Activity#onPrepareOptionsMenu(Menu)
     */
    boolean onPrepareOptionsMenu(Menu menu);
    /*
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     */
    boolean onOptionsItemSelected(MenuItem item);
    /*
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /*
     * @see android.app.Activity#onBackPressed()
     */
    boolean onBackPressed();
}
