/*
 * Contract used by the CollectionUtils comparators: a timestamp and a display name.
 */
package com.htc.album.modules.collection;

public interface ICollection {
    long getTime();
    public String getDisplayName();
}
