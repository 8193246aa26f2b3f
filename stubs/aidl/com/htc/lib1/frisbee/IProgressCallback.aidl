/** Stand-in for the vendor backup progress callback binder interface (only its Stub.asInterface is used). */
package com.htc.lib1.frisbee;

interface IProgressCallback {
}
