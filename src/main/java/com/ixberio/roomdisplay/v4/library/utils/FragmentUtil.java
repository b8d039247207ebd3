/*
 * Builds each fragment transaction through begin, which sets an enter animation when one is given.
 * Show, hide and remove always commit allowing state loss, so they do not throw after the activity
 * has saved its state. Hide and remove use their animation as the exit animation instead.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment transactions with an animation; the boolean of add and replace allows state loss.
 */
public class FragmentUtil {

	private static FragmentTransaction begin(FragmentActivity activity, int anim) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// Zero means no animation; the exit animation is left at none.
		if (anim != 0) {
			ft.setCustomAnimations(anim, 0);
		}
		return ft;
	}

	private static void commit(FragmentTransaction ft, boolean allowStateLoss) {
		if (allowStateLoss) {
			ft.commitAllowingStateLoss();
		} else {
			ft.commit();
		}
	}

	public static void addFragment(FragmentActivity activity, Fragment fragment, String tag, int containerId, int anim, boolean allowStateLoss) {
		// Adding keeps the container's other fragments, whereas replace removes them first.
		commit(begin(activity, anim).add(containerId, fragment, tag), allowStateLoss);
	}

	public static void replaceFragment(FragmentActivity activity, Fragment fragment, int containerId, String tag, boolean allowStateLoss) {
		commit(begin(activity, 0).replace(containerId, fragment, tag), allowStateLoss);
	}

	public static void showFragment(FragmentActivity activity, Fragment fragment, int anim) {
		begin(activity, anim).show(fragment).commitAllowingStateLoss();
	}

	public static void hideFragment(FragmentActivity activity, Fragment fragment, int anim) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(0, anim).hide(fragment).commitAllowingStateLoss();
	}

	public static void removeFragment(FragmentActivity activity, Fragment fragment, int anim) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(0, anim).remove(fragment).commitAllowingStateLoss();
	}
}
