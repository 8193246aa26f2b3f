/*
 * Tags the cleared bundle from animationSetTierOne with level 2, which the shared play logic
 * compares against the other scene's level to choose scale direction.
 */
package com.htc.album.Animation;

import android.os.Bundle;
import android.view.ViewGroup;

public class animationSetEvent extends animationSetTierOne{
    static public int LEVEL = 2;
    public animationSetEvent(ViewGroup mainView){
        super(mainView);
    }

    @Override
    public Bundle onCreateAnimation(int nAnimState) {
        Bundle bundle = super.onCreateAnimation(nAnimState);
        bundle.putInt("anim_level_index", LEVEL);
        return bundle;
    }
}
