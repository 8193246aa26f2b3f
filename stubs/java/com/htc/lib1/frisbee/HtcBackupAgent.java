// Stand-in for the vendor backup agent base: the platform's BackupAgent does the work.
package com.htc.lib1.frisbee;

import android.app.backup.BackupAgent;

public abstract class HtcBackupAgent extends BackupAgent {
}
