// Stand-in for the common-controls share chooser: lists the activities that handle the target intents
// it is given (less blocked packages, only allowed ones if any are named) and starts the chosen one.
package com.htc.lib1.cc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HtcShareActivity extends Activity {
    public static void startActivityForResult(Intent intent, int requestCode, Activity activity) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Parcelable[] targets = in.getParcelableArrayExtra("EXTRA_INTENT_LIST");
        String[] allowed = in.getStringArrayExtra("EXTRA_ALLOWED_PACKAGE_LIST");
        String[] blocked = in.getStringArrayExtra("EXTRA_BLOCKED_PACKAGE_LIST");
        List<String> allow = allowed == null ? null : Arrays.asList(allowed);
        List<String> block = blocked == null ? new ArrayList<String>() : Arrays.asList(blocked);
        PackageManager pm = getPackageManager();
        final List<Intent> choices = new ArrayList<Intent>();
        List<CharSequence> labels = new ArrayList<CharSequence>();
        if (targets != null) {
            for (Parcelable p : targets) {
                if (!(p instanceof Intent)) continue;
                for (ResolveInfo ri : pm.queryIntentActivities((Intent) p, 0)) {
                    String pkg = ri.activityInfo.packageName;
                    if (block.contains(pkg) || (allow != null && !allow.contains(pkg))) continue;
                    Intent target = new Intent((Intent) p);
                    target.setClassName(pkg, ri.activityInfo.name);
                    choices.add(target);
                    labels.add(ri.loadLabel(pm));
                }
            }
        }
        if (choices.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent chosen = choices.get(which);
                        startActivity(chosen);
                        setResult(RESULT_OK, new Intent().setComponent(chosen.getComponent()));
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }
}
