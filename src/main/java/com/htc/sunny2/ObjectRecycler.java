/*
 * Pools reusable objects: recycle() stores non-null objects in a growable FIFO Queue and obtain()
 * hands them back in insertion order, or null when none are stored; both hold one lock object.
 */
package com.htc.sunny2;

import com.htc.album.AlbumUtility.Log;

public class ObjectRecycler<T> {

    private String name = "ObjectRecycler";
    private Queue<T> recycledObjects = null;
    private final Integer locker = new Integer(0);

    public ObjectRecycler(String name) {
        this.name = name;
        this.recycledObjects = new Queue<T>(name);
    }

    public T obtain() {
        synchronized (locker) {
            return recycledObjects.poll();
        }
    }

    public void recycle(T object) {
        if(object == null) {
            return;
        }

        synchronized (locker) {
            if (!recycledObjects.add(object)) {
                Log.e(name, "recycledObjects.add() NG");
            }
        }
    }

}
