/*
 * Four layout constants, with no fields or behavior.
 */
package com.jalnevo.sphere;

public enum SplitPattern {
    FullScreen,
    TwoPane,
    VRFullScreen,
    VRTwoPane
}
