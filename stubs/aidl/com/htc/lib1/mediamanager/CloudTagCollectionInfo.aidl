/** Declares the Parcelable data class CloudTagCollectionInfo of stubs/java to aidl. */
package com.htc.lib1.mediamanager;

parcelable CloudTagCollectionInfo;
