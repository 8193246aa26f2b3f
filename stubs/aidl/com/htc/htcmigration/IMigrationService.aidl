/** Stand-in for the vendor firmware-migration binder interface (onMigrate); the build makes its Java with aidl. */
package com.htc.htcmigration;

interface IMigrationService {
    int onMigrate(String templateDir);
}
