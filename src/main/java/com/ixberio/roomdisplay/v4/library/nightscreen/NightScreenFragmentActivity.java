package com.ixberio.roomdisplay.v4.library.nightscreen;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * SKELETON: the night screen.
 */
public abstract class NightScreenFragmentActivity extends FragmentActivity {

	protected abstract Intent getIntent(Context context);
}
