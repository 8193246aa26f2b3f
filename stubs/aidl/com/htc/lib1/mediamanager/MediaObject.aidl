/** Declares the Parcelable data class MediaObject of stubs/java to aidl. */
package com.htc.lib1.mediamanager;

parcelable MediaObject;
