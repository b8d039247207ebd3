/*
 * The view side of WarningEvent: it supplies the main activity whose warnings are read, and it
 * shows, hides and sets the warning text, with separate calls for the progress and repair states.
 */
package com.ixberio.roomdisplay.v4.library.warning;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

/**
 * A view that shows the main screen's warnings.
 */
public interface WarningFragmentInterface {

	void registerWarningEvent(WarningEvent warningEvent);

	GoGetActivity getMain();

	void showProgress();

	void hideProgress();

	void showWarning();

	void hideWarning();

	void showRepairWarning();

	void hideRepairWarning();

	void setWarningText(String text);

	String getWarningText();
}
