/*
 * Binds the back buttons of a menu layout to levels 0 to 2 and keeps _actionList, where index i
 * holds the sub-menu of level i. Every constructor calls the subclass's init first, so the
 * subclass inflates its layout and sets the fields there; setupButtons then finds the button ids
 * in that layout. A tap calls back, which removes the sub-menus from its level up and has the main
 * activity hide the buttons.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.main.IMainActivity;

import java.util.ArrayList;

/**
 * The back buttons of the settings menu, one a level: showing a sub-menu shows the button of its
 * level and keeps the sub-menu in _actionList at that index; a tap on the button removes that
 * sub-menu (and the ones above it) and hides the buttons through the main activity.
 */
public abstract class MenuButtons extends LinearLayout {

	protected IMainActivity _main;
	protected View _backLevel0View;
	protected View _backLevel1View;
	protected View _backLevel2View;
	protected TextView _backLevel2TextView;
	protected ArrayList<Fragment> _actionList;

	public MenuButtons(Context context) {
		super(context);
		init(null);
		setupButtons();
	}

	public MenuButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
		setupButtons();
	}

	public MenuButtons(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
		setupButtons();
	}

	protected abstract void init(AttributeSet attrs);

	protected abstract int getFirstButtonView();

	protected abstract int getSecondButtonView();

	protected abstract int getThirdButtonView();

	protected abstract int getThirdButtonTextView();

	protected abstract int getSecondButtonFirstView();

	protected abstract int getSecondButtonSecondView();

	protected abstract int getSecondButtonThirdView();

	/**
	 * Several views can lead to the same level; level 1 has four of them.
	 */
	private void setupButtons() {
		setBack(getFirstButtonView(), 0);
		setBack(getSecondButtonView(), 1);
		setBack(getSecondButtonFirstView(), 1);
		setBack(getSecondButtonSecondView(), 1);
		setBack(getSecondButtonThirdView(), 1);
		setBack(getThirdButtonView(), 2);
		setBack(getThirdButtonTextView(), 2);
	}

	private void setBack(int id, final int level) {
		View view = findViewById(id);
		// An id that is not in the layout is skipped, so a subclass may leave some buttons out.
		if (view != null) {
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					back(level);
				}
			});
		}
	}

	private View getLevelView(int level) {
		switch (level) {
			case 0:
				return _backLevel0View;
			case 1:
				return _backLevel1View;
			// Any level above 1 uses the level-2 view.
			default:
				return _backLevel2View;
		}
	}

	/**
	 * Closes the sub-menus from the given level up.
	 */
	protected void back(int level) {
		// Walks from the top down, so higher sub-menus are removed first; null slots left for
		// skipped levels are passed over.
		for (int i = _actionList.size() - 1; i >= level; i--) {
			Fragment fragment = _actionList.get(i);
			// isAdded keeps a fragment that is already gone from being removed again.
			if (fragment != null && fragment.isAdded()) {
				fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
		}
		// The buttons are hidden through _main, not directly here.
		_main.hideBackButton(level);
	}

	public void showBackButton(int level, Fragment fragment) {
		// The list is trimmed and then padded so the fragment lands at index level: an empty list
		// with level 2 gets two nulls, and the fragment sits at index 2.
		while (_actionList.size() > level) {
			_actionList.remove(_actionList.size() - 1);
		}
		while (_actionList.size() < level) {
			_actionList.add(null);
		}
		_actionList.add(fragment);
		getLevelView(level).setVisibility(View.VISIBLE);
	}

	public void showBackButton(int level, Fragment fragment, String title) {
		showBackButton(level, fragment);
		// Only the level-2 button has a title view.
		if (level >= 2) {
			_backLevel2TextView.setText(title);
		}
	}

	/**
	 * Hides the buttons from the given level up and forgets their sub-menus.
	 */
	public void hideBackButton(int level) {
		// Hides this level's button and every higher one.
		for (int i = Math.max(level, 0); i <= 2; i++) {
			getLevelView(i).setVisibility(View.GONE);
		}
		// Keeps the sub-menus below the level, so hiding level 1 keeps level 0's entry.
		while (_actionList.size() > level) {
			_actionList.remove(_actionList.size() - 1);
		}
	}
}
