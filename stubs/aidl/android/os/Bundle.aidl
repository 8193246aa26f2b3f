/** Declares the platform Parcelable android.os.Bundle to aidl (no framework.aidl here). */
package android.os;

parcelable Bundle;
