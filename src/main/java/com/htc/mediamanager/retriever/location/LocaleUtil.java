package com.htc.mediamanager.retriever.location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Builds a locale string. A null locale gives Locale.ENGLISH's "en". Burmese ("my") locales get a
 * "_unicode" suffix unless Locale has an isZawgyi method, found by reflection, that returns true.
 * A missing method or a failed call counts as not Zawgyi, so "my_MM" then becomes "my_MM_unicode".
 * Every other locale gives plain toString.
 */
public class LocaleUtil {

    public static String getLocaleString(Locale locale) {
        return locale == null ? Locale.ENGLISH.toString()
                : (isMyLanguage(locale) ? (isZawgyi(locale) ?
                locale.toString() : locale.toString() + "_unicode") : locale.toString());
    }

    private static boolean isMyLanguage(Locale locale) {
        return "my".equals(locale.getLanguage());
    }

    private static boolean isZawgyi(Locale locale) {
        boolean isZawAppType = false;
        try {
            Method isZawgyi = Locale.class.getMethod("isZawgyi");
            isZawAppType = (Boolean) isZawgyi.invoke(locale);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return isZawAppType;
    }

}
