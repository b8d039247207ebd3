/*
 * Observes the main activity's warning observable. On each change it reads the current codes and
 * shows them, comma-joined, in the registered view, or hides that view when there are none.
 */
package com.ixberio.roomdisplay.v4.library.warning;

import com.ixberio.roomdisplay.v4.library.main.IMainActivity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Hands the main screen's warning codes to the registered warning view each time they change.
 */
public class WarningEvent implements Observer {

	private WarningFragmentInterface _fragment;

	public void registerWarningFragment(WarningFragmentInterface fragment) {
		// Observable ignores an observer it already holds, so registering twice keeps one
		// subscription, and only the last fragment is told.
		_fragment = fragment;
		((IMainActivity) fragment.getMain()).getWarningObservable().addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		ArrayList<String> codes = ((IMainActivity) _fragment.getMain()).getWarnings();
		if (codes.isEmpty()) {
			_fragment.hideWarning();
		} else {
			// Two codes show as "first, second".
			_fragment.setWarningText(String.join(", ", codes));
			_fragment.showWarning();
		}
	}
}
