package com.htc.sunny2.view;

/**
 * SViewScroller data type
 * 
 * 
 */
public interface IViewScroller {

    /**
     * This enumerates the scroller state
     * 
     * 
     */
    public static enum STATUS {
        STOPPED ///< -- Scroller is stopped
        , PANNING ///< -- Scroller is panning
        , FLINGING///< -- Scroller is flinging
    }

    /**
     * This enumerates the alignment
     * 
     * 
     */
    public static enum ITEM_ALIGN_MODE {
        LEFT_TOP, ///< -- top items will be in the same left
        CENTER ///< -- items will be aligned center
    }

    /**
     * Declares no members.
     */
    public interface ItemInfoGetter {
    }

}
