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
 * SKELETON: the back buttons of the settings menu.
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
	}

	public MenuButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MenuButtons(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	protected abstract void init(AttributeSet attrs);

	protected abstract int getFirstButtonView();

	protected abstract int getSecondButtonView();

	protected abstract int getThirdButtonView();

	protected abstract int getThirdButtonTextView();

	protected abstract int getSecondButtonFirstView();

	protected abstract int getSecondButtonSecondView();

	protected abstract int getSecondButtonThirdView();

	public void showBackButton(int level, Fragment fragment) {
	}

	public void showBackButton(int level, Fragment fragment, String title) {
	}

	public void hideBackButton(int level) {
	}
}
