/** Declares the Parcelable data class ServiceObject of stubs/java to aidl. */
package com.htc.lib1.mediamanager;

parcelable ServiceObject;
