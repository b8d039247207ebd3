/*
 * Shows a list of fragments by putting each fragment's already created view inside a new
 * FrameLayout for its row, and it never reuses recycled views. A view that is still attached to
 * another parent is taken out of it first, because a view can have only one parent.
 */
package com.ixberio.roomdisplay.v4.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * A list whose rows are the fragments' own views. Each view is moved into a fresh row frame,
 * as a fragment's view can only have one parent and rooms move between lists.
 */
public class FragmentArrayAdapter<T extends Fragment> extends ArrayAdapter<T> {

	public FragmentArrayAdapter(Context context, int resource, List<T> fragments) {
		super(context, resource, fragments);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new frame is made on every call, so convertView is never reused. The frame only holds
		// the fragment's view.
		FrameLayout row = new FrameLayout(getContext());
		View view = getItem(position).getView();
		// If the fragment has no view yet, or its view was destroyed, the row is an empty frame.
		if (view != null) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			row.addView(view);
		}
		return row;
	}
}
