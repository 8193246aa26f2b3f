/*
 * Two callbacks through which a listener is handed a Task.
 */
package com.htc.album.modules.util;

public interface TaskListener<T> {
    void onPostTaskDone(Task<T> task);
    void onTaskDone(Task<T> task);
}
