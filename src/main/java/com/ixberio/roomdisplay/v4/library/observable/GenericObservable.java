/*
 * Exposes Observable's protected setChanged so any holder can notify all observers in one call.
 */
package com.ixberio.roomdisplay.v4.library.observable;

import java.util.Observable;

/**
 * An Observable that any holder can fire.
 */
public class GenericObservable extends Observable {

	public void triggerChanged() {
		setChanged();
		notifyObservers();
	}
}
