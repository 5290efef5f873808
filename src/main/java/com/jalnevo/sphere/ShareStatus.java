/*
 * Five share states as constants, with no fields or behavior.
 */
package com.jalnevo.sphere;

public enum ShareStatus {
    ShowSphere,
    Sharing,
    Success,
    Failure,
    Cancel,
}
