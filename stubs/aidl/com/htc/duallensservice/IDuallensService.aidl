/** Stand-in for the vendor dual-lens depth service binder interface (initalizeEngine); the build makes its Java with aidl. */
package com.htc.duallensservice;

interface IDuallensService {
    void initalizeEngine(String path, String caller);
}
