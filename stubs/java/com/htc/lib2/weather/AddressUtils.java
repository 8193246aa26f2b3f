// Stand-in for the vendor address utility: a name matches the system language when all its letters
// are written in a script that the language of the resources' locale uses (ICU's UScript).
package com.htc.lib2.weather;

import android.content.res.Resources;
import android.icu.lang.UScript;

import java.util.Locale;

public class AddressUtils {
    private final Resources mResources;

    public AddressUtils(Resources res) {
        mResources = res;
    }

    public boolean isMatchedSystemLanguage(String name) {
        if (name == null || name.isEmpty()) return false;
        Locale locale = mResources.getConfiguration().getLocales().get(0);
        int[] scripts = UScript.getCode(locale);
        if (scripts == null || scripts.length == 0) return false;
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            int script = UScript.getScript(cp);
            boolean found = false;
            for (int s : scripts) {
                found |= s == script || (s == UScript.JAPANESE && (script == UScript.HAN || script == UScript.HIRAGANA || script == UScript.KATAKANA))
                        || (s == UScript.KOREAN && (script == UScript.HAN || script == UScript.HANGUL));
            }
            if (!found) return false;
        }
        return true;
    }
}
