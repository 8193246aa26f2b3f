/*
 * Defines scan result codes as shared Code instances, whose text comes from an index into a name
 * table.
 */
package com.htc.MediaCacheService;

public class MediaCacheScanRes {

    public static class Code{
        public int mRes = 0;
        
        /**
         * The constructor is package-private, so new codes can come only from this package.
         */
        Code(int res){
            this.mRes = res;
        }
        
        /**
         * Index i names code i. Entries 8 and 9 have no constant here, and a value outside 0 to 9
         * makes toString throw ArrayIndexOutOfBoundsException.
         */
        public static final String[] name={"S_OK","E_UNKNOWN","E_PAUSE","E_UMOUNT_STORAGE","E_NO_NEED","E_NO_SPACE","E_NULL","E_CACHE_OVERMAX", "E_UNOUNT_USB", "E_UNOUNT_PHONE"};
        
        public String toString(){
            return this.name[mRes];
        }
    }    

    public static final Code S_OK                   = new Code(0);
    public static final Code E_UNKNOWN              = new Code(1);
    public static final Code E_PAUSE                = new Code(2);
    public static final Code E_UMOUNT_STORAGE       = new Code(3);
    public static final Code E_NO_NEED              = new Code(4);
    public static final Code E_NO_SPACE             = new Code(5);
    public static final Code E_NULL                 = new Code(6);
    public static final Code E_CACHE_OVERMAX        = new Code(7);

}
