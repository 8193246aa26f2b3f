/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.htc.sunny2.frameworks.cache;

/** Thrown when a memory cache can make no room for a new item. */
public class OutOfCapacityException extends Exception {
    public OutOfCapacityException(String message) {
        super(message);
    }
}
