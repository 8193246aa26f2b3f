/** Declares the Parcelable data class Collection of stubs/java to aidl. */
package com.htc.lib1.mediamanager;

parcelable Collection;
