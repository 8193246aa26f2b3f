/*
 * Wraps one method looked up by name and parameter types. initMethods resolves a batch against a
 * class once; invokeHtcMethod then reports a method the platform lacks as NoSuchMethodException,
 * so callers can fall back. An exception thrown inside the method comes back as
 * IllegalArgumentException that carries the original cause.
 */
package com.htc.lib3.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A platform method looked up by reflection once, then invoked if the platform has it. */
class HtcMethod {
    private final String mName;
    private final Class<?>[] mParameterTypes;
    private Method mMethod = null;

    HtcMethod(String name, Class<?>... parameterTypes) {
        mName = name;
        mParameterTypes = parameterTypes;
    }

    /** Resolves each method on cls; a method the platform lacks stays unresolved. */
    static void initMethods(HtcMethod[] methods, Class<?> cls) {
        for (HtcMethod m : methods) {
            try {
                // getDeclaredMethod sees only methods declared on cls itself, not inherited ones;
                // setAccessible lets non-public ones be called.
                m.mMethod = cls.getDeclaredMethod(m.mName, m.mParameterTypes);
                m.mMethod.setAccessible(true);
            } catch (NoSuchMethodException | SecurityException e) {
                // Leaves the method unresolved, so every later invokeHtcMethod on it throws.
                m.mMethod = null;
            }
        }
    }

    static Object invokeHtcMethod(Object target, HtcMethod m, Object[] args) throws NoSuchMethodException {
        if (m.mMethod == null) {
            throw new NoSuchMethodException(m.mName);
        }
        try {
            return m.mMethod.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new NoSuchMethodException(m.mName + ": " + e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper, so the cause is the method's own exception.
            throw new IllegalArgumentException(m.mName, e.getCause());
        }
    }
}
