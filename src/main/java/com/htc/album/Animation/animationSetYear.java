/*
 * Tags the cleared bundle from animationSetTierOne with level 3, the highest level, which the
 * shared play logic compares against the other scene's level.
 */
package com.htc.album.Animation;

import android.os.Bundle;
import android.view.ViewGroup;

public class animationSetYear extends animationSetTierOne {
    static public int LEVEL = 3;
    public animationSetYear(ViewGroup mainView){
        super(mainView);
    }

    @Override
    public Bundle onCreateAnimation(int nAnimState) {
        Bundle bundle = super.onCreateAnimation(nAnimState);
        bundle.putInt("anim_level_index", LEVEL);
        return bundle;
    }
}
