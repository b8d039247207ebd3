package com.ixberio.roomdisplay.v4.library.pin;

import androidx.fragment.app.Fragment;

/**
 * The PIN entry screen; the room finder shows none (IMainActivity.getPinFragment).
 */
public class PinFragment extends Fragment {
}
