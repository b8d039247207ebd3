/*
 * Binds the MenuButtons base view to the wf_menu_buttons layout: init inflates that layout into
 * this view and caches its three back-level buttons and the level-two text view in inherited
 * fields. The get*View overrides give the base class the matching resource ids, including three
 * sub-views of the level-one button, so the base class can find them without knowing this layout.
 */
package com.ixberio.roomfinder.library;

import android.content.Context;
import android.util.AttributeSet;

import com.ixberio.roomdisplay.v4.library.views.MenuButtons;
import com.ixberio.roomfinder.library.main.RFMainActivity;

import java.util.ArrayList;

/**
 * Control class for the menu buttons of the Room Finder, using the wf_menu_buttons layout.
 */
public class RFMenuButtons extends MenuButtons {


    public RFMenuButtons(Context context) {
        super(context);
    }

    public RFMenuButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public RFMenuButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void init(AttributeSet attrs) {
        // The cast requires the hosting context to be an RFMainActivity; inflating this view
        // inside any other context throws ClassCastException.
        _main = (RFMainActivity)getContext();

        // This must run before the lookups below, because findViewById only finds views already
        // attached under this one.
        inflate(getContext(), R.layout.wf_menu_buttons, this);
        _backLevel0View     = findViewById(R.id.wf_menu_button_back_level0);
        _backLevel1View     = findViewById(R.id.wf_menu_button_back_level1);
        _backLevel2View     = findViewById(R.id.wf_menu_button_back_level2);
        _backLevel2TextView = findViewById(R.id.wf_menu_button_back_text_level2);
        _actionList         = new ArrayList<>();
    }

    @Override
    protected int       getFirstButtonView() {
        return R.id.wf_menu_button_back_level0;
    }

    @Override
    protected int       getSecondButtonView() {
        return R.id.wf_menu_button_back_level1;
    }

    @Override
    protected int       getThirdButtonView() {
        return R.id.wf_menu_button_back_level2;
    }

    @Override
    protected int       getThirdButtonTextView() {
        return R.id.wf_menu_button_back_text_level2;
    }

    @Override
    protected int       getSecondButtonFirstView() {
        return R.id.wf_menu_button_back_level1_first;
    }

    @Override
    protected int       getSecondButtonSecondView() {
        return R.id.wf_menu_button_back_level1_second;
    }

    @Override
    protected int       getSecondButtonThirdView() {
        return R.id.wf_menu_button_back_level1_third;
    }
}
