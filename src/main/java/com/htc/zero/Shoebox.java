/*
 * Declares fixed Android addresses as constants: a ComponentName grouped under Intents and a
 * content Uri under Rank, both built once when the class loads.
 */
package com.htc.zero;

import android.content.ComponentName;
import android.net.Uri;

public interface Shoebox {

    interface Intents {
        ComponentName ACTION_SUBMIT_COMPONENT = new ComponentName("com.htc.zero", "com.htc.zero.engine.RelevanceEngine");
    }

    class Rank {
        public static final Uri CONTENT_URI = Uri.parse("content://com.htc.zero.engine.provider.rank/rank");
    }
}
