package com.jalnevo.eventlistener;

public abstract class OnOverScrollRefreshListener {

    //--- Public Methods -----------------------------------------------------------------------//

    /**
     * This callback is called when the overscroll of ScrollView reach top.
     */
    public abstract void onRefresh();
}
