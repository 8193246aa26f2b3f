/*
 * Integer values kept in a backup-related preference that tell the restore path whether group data
 * needs converting.
 */
package com.htc.mediamanager;

/** Values of the "PREFS_KEY_BACKUP_SENSE" preference (MCPBackupAgent writes it, MMReceiver reads it). */
public final class Constants {
    private Constants() {
    }

    /** Nothing to convert after a restore. */
    public static final int PREFS_VALUE_BACKUP_SKIP = 0;
    /** A Sense 5.5 group table was restored: its v_folder groups are to be moved to c_album. */
    public static final int PREFS_VALUE_BACKUP_SENSE55 = 1;
}
