package com.jalnevo.eventlistener;

/**
 * Subclasses implement only onStartActivity. This class holds no state of its own.
 */
public abstract class OnActivityStartListener {
    //--- Event Handlers -----------------------------------------------------------------------//

    /**
     * This callback is called when activity is started.
     */
    public abstract void onStartActivity();

}
