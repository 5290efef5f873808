package com.jalnevo.eventlistener;

import android.graphics.Bitmap;

/**
 * One callback delivers both the path of the written file and its thumbnail bitmap.
 */
public abstract class OnGenerateLittlePlanetListener {
    //--- Public Methods -----------------------------------------------------------------------//

    /**
     * This callback is called when the LittlePlanet generation is finished.
     *
     * @param path   the path of file created LittlePlanet
     * @param bitmap Bitmap of thumbnail of LittlePlanet image
     */
    public abstract void onCreate(String path, Bitmap bitmap);
}
