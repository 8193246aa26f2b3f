/*
 * Copies the Activity life-cycle callbacks except onCreate, so a host can relay each stage to a
 * delegate. Android runs start, resume, pause, stop and destroy in that order, with the
 * instance-state save and restore calls in between. Relaying them in the same order keeps the
 * delegate's state in step with the Activity.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

public interface IActivityLifeCycle {
    /*
     * @see android.app.Activity#onStart()
     */
    void onStart();

    /*
     * @see android.app.Activity#onResume()
     */
    void onResume();

    /*
     * @see android.app.Activity#onSaveInstanceState(Bundle)
     */
    void onSaveInstanceState(Bundle outState);
    
    /*
     * @see android.app.Activity#onRestoreInstanceState(Bundle)
     */
    void onRestoreInstanceState(Bundle savedInstanceState);

    /*
     * @see android.app.Activity#onPause()
     */
    void onPause();

    /*
     * @see android.app.Activity#onStop()
     */
    void onStop();

    /*
     * @see android.app.Activity#onDestroy()
     */
    void onDestroy();
}
