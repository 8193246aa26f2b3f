/*
 * Read access to the hosting Activity: the Activity object, its Intent, a MenuInflater and an int
 * life-cycle value whose encoding the implementer defines.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuInflater;

public interface IActivityEnvironmentAccess {
    Activity activityReference();
    Intent activityIntent();
    MenuInflater getMenuInflater();
    
    int activityLifeCycle();
}
