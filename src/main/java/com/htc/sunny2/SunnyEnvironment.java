/*
 * Creates the one native environment on first use, under LOCKER, and hands out its handle.
 * release() shuts it down and clears the singleton, so the next instance() call sets up a new one.
 */
package com.htc.sunny2;

import com.htc.album.Sunny;

public class SunnyEnvironment {
	private static SunnyEnvironment sEnvironment;
    private int mEnvironment=0;    
    private static final Object LOCKER=new Object();
    private static final String TAG=SunnyEnvironment.class.getSimpleName();
    public static SunnyEnvironment instance(){
        synchronized(LOCKER){
            if(null==sEnvironment){
                sEnvironment=new SunnyEnvironment();
            }
        }
        return sEnvironment;
    }
    
    private SunnyEnvironment(){
        if(this.mEnvironment==0){
            this.mEnvironment=Sunny.InitEnvironment();
            // A zero handle means native setup failed; the exception leaves sEnvironment null, so
            // instance() tries again on the next call.
            if(0==this.mEnvironment){
                throw new RuntimeException("InitEnvironment NG");
            }
        }
    }
    
    public int getHandler(){return this.mEnvironment;}
    
    //package access
    void release(){
        // Clears sEnvironment even when the handle is already 0.
        synchronized(LOCKER){
            if(0!=this.mEnvironment){
                Sunny.DeinitEnvironment(this.mEnvironment);
            }
            sEnvironment=null;
        }        
    }
}
