/*
 * Bound service that exposes IMMPScanService for scan requests by file id. A static count of binds
 * tells MMPScanner whether to compare rows, and the first bind also requests a scan.
 */
package com.htc.mediamanager.providers.media;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.htc.lib1.mediamanager.IMMPScanService;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.utils.NotificationUtils;

public class MMPService extends Service {
  private final IBinder mBinder = new MMPServiceStub();
  
  /**
   * Static so MMPScanner can read it through isBound(); onBind increments it and onDestroy resets
   * it to 0.
   */
  private static int refCount = 0;
  
  public static boolean isBound() {
    return refCount>0;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    LOG.D("MMPService", "onBind");
    if(refCount==0) {
      MMPUtils.requestScan(this, null, null);
    }
    refCount += 1;
    return mBinder;
  }
  
  @Override
  public void onDestroy() {
    LOG.D("MMPService", "onDestroy");
    refCount = 0;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent it, int i, int j){
    //need clean up current drop notificaton
    if(it==null){
      try{
          NotificationUtils.getManager(this.getApplicationContext()).cancelNotification(828077);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    
    return super.onStartCommand(it, i, j);
  }
  
  private class MMPServiceStub extends IMMPScanService.Stub {
    @Override
    public int requestScanFile(long[] fileIds) {
      LOG.D("MMPService", "requestScanFile: "+fileIds.length);
      return MMPUtils.triggerMMPUpate(getApplicationContext().getContentResolver(), fileIds);
    }
  }
}
