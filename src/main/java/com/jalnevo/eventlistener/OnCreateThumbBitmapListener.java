package com.jalnevo.eventlistener;

import android.graphics.Bitmap;

/**
 * Receives the finished thumbnail through its single onCreate callback.
 */
public abstract class OnCreateThumbBitmapListener {

    //--- Public Methods -----------------------------------------------------------------------//

    /**
     * This callback is called when the work of create thumb bitmap is finished.
     *
     * @param thumb the created thumbnail bitmap.
     */
    public abstract void onCreate(Bitmap thumb);
}
