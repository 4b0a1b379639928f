package com.obmerex.live2;

/**
 * Data binding resource IDs.
 */
public class BR {

    /**
     * Zero is the data binding ID that signals every bound property changed.
     */
    public static final int _all = 0;

}
