/*
 * Implements the warning interface without showing anything: it keeps only the registered warning
 * event and the main activity, every show, hide and set call does nothing, and getWarningText
 * always returns an empty string.
 */
package com.ixberio.roomfinder.library.view;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.roomdisplay.v4.library.warning.WarningFragmentInterface;

public class WarningIndicator implements WarningFragmentInterface {

    /**
     * Stays null until setMain is called, so getMain returns null before then.
     */
    private GoGetActivity _main;
    private WarningEvent _warningEvent;


    @Override
    public void registerWarningEvent(WarningEvent warningEvent) {
        this._warningEvent = warningEvent;
    }

    @Override
    public GoGetActivity getMain() {
        return _main;
    }

    public void setMain(GoGetActivity main) {
        this._main = main;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showWarning() {

    }

    @Override
    public void hideWarning() {

    }

    @Override
    public void showRepairWarning() {

    }

    @Override
    public void hideRepairWarning() {

    }

    @Override
    public void setWarningText(String text) {

    }

    @Override
    public String getWarningText() {
        return "";
    }
}
