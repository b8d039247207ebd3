/*
 * Single-method callback contract that hands a finished PIN string to its implementer.
 */
package com.ixberio.roomdisplay.v6.library.util.interfaces;

public interface IRfidPinListener {

    void onPinFinished(String pin);
}
