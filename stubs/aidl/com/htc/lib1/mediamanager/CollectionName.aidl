/** Declares the Parcelable data class CollectionName of stubs/java to aidl. */
package com.htc.lib1.mediamanager;

parcelable CollectionName;
